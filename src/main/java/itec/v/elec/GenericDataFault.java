package itec.v.elec;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.Inheritance;
import javax.persistence.InheritanceType;

import org.hibernate.annotations.DiscriminatorOptions;

/**
 * Base of the stored fault definitions. J1939 and J1708 faults share one table and one join
 * table to their engine types, so the discriminator is always applied to keep them apart.
 */
@Entity
@Inheritance(strategy = InheritanceType.SINGLE_TABLE)
@DiscriminatorOptions(force = true)
public abstract class GenericDataFault {

	@Id
	@GeneratedValue
	private long uniqId;
}
