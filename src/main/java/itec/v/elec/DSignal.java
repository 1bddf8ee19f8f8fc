package itec.v.elec;

import itec.v.ValueInfo;

import javax.persistence.Embedded;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

/**
 * The definition of a signal an engine sends.
 */
@Entity
@Table(name = "SIGNAL_DEFINITION")
public class DSignal {

	@Id
	private int id;

	@Embedded
	private ValueInfo valueInfo;

	public DSignal() {
	}

	public ValueInfo getValueInfo() {
		return valueInfo;
	}
}
