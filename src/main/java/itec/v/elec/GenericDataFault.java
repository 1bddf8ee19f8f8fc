/*
 * Gives both fault kinds one generated key and one table. Rows are told apart by the default DTYPE
 * column, whose value is the entity name, such as 'J1939DataFault'; each subclass's @Where clause
 * matches that value.
 */
package itec.v.elec;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.Inheritance;
import javax.persistence.InheritanceType;

import org.hibernate.annotations.DiscriminatorOptions;

/**
 * Base of the stored fault definitions. J1939 and J1708 faults share one table and one join
 * table to their engine types; the discriminator is always applied to queries, and the @Where of
 * each subclass keeps an engine type's set of faults to its own kind.
 */
@Entity
@Inheritance(strategy = InheritanceType.SINGLE_TABLE)
@DiscriminatorOptions(force = true)
public abstract class GenericDataFault {

	/**
	 * Generated when a fault is first stored; subclasses have no key of their own, so it keys rows
	 * of both kinds in the shared table.
	 */
	@Id
	@GeneratedValue
	private long uniqId;
}
