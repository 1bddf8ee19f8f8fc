/*
 * Persistent engine type that links many-to-many to data parameters, J1939 and J1708 faults, PID
 * items and signal points. Each getter hands back its backing set wrapped by ManyToManySet.create,
 * together with a callback that returns the other entity's collection of engine types. The copy
 * constructor and the fault lookups read those wrapped sets. A constraint check runs before every
 * persist and update, and a static criteria query fetches an engine type by name.
 */
package itec.v.elec.engine;

import com.torriza.util.ManyToManySet;
import com.torriza.vei.util.Pair;

import itec.util.Mapping;
import itec.v.ConstraintException;
import itec.v.elec.J1708DataFault;
import itec.v.elec.J1939DataFault;
import itec.v.elec.PidItem;
import itec.v.elec.SignalPoint;
import itec.v.elec.data.contract.HasParameters;
import itec.v.elec.data.contract.HasSignalPoints;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.persistence.Entity;
import javax.persistence.EntityManager;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.JoinTable;
import javax.persistence.ManyToMany;
import javax.persistence.PrePersist;
import javax.persistence.PreUpdate;
import javax.persistence.Table;
import javax.persistence.criteria.CriteriaBuilder;
import javax.persistence.criteria.CriteriaQuery;

@Entity
@Table(name = "ENGINE_TYPE")
public class EngineType extends DEngine implements HasParameters<DataEngineParameter>, HasSignalPoints<SignalPoint> {

	public EngineType() {
	}

	/**
	 * Copy constructor; copies the related collections of the given engine type.
	 * 
	 * @param engine the engine type to copy
	 */
	public EngineType(EngineType engine) {
		// The related sets are filled through this instance's own getters, so every addition goes
		// through the ManyToManySet wrappers. This instance keeps its own HashSets rather than
		// sharing the source's sets, though it holds the same element objects.
		super(engine);

		getParameters().addAll(engine.parameters);
		getJ1939Faults().addAll(engine.j1939Faults);
		getJ1708Faults().addAll(engine.j1708Faults);
		getPidItems().addAll(engine.pidItems);
		getSignalPoints().addAll(engine.signalPoints);
	}

/*
	 * 
	 * Static Methods
	 */

	/**
	 * Finds a Engine by name.
	 * 
	 * @param entityManager
	 * @param name
	 * @return the Engine with that name.
	 */
	public static EngineType find(EntityManager entityManager, String name) {
		CriteriaBuilder criteriaBuilder = entityManager.getCriteriaBuilder();
		CriteriaQuery<EngineType> q = criteriaBuilder.createQuery(EngineType.class);
		q.where(criteriaBuilder.equal(q.from(EngineType.class).get("name"), name));
		// Under standard JPA, getSingleResult throws NoResultException when no row matches the
		// name and NonUniqueResultException when more than one row does. It never returns null.
		return entityManager.createQuery(q).getSingleResult();
	}

/*
	 * 
	 * Fields
	 */
	
	@ManyToMany(fetch = FetchType.LAZY, mappedBy = "supportedEngineTypes")
	private Set<DataEngineParameter> parameters = new HashSet<DataEngineParameter>();

	/**
	 * The J1939 and J1708 fault sets map to the same join table and the same columns; targetEntity
	 * limits each set to its own fault class.
	 */
	@ManyToMany(targetEntity = J1939DataFault.class, fetch = FetchType.LAZY)
	@JoinTable(name = "GENERICDATAFAULT_ENGINE_TYPE", joinColumns = @JoinColumn(name = "SUPPORTEDENGINES_ID"), inverseJoinColumns = @JoinColumn(name = "FAULTS_UNIQID"))
	private Set<J1939DataFault> j1939Faults = new HashSet<J1939DataFault>();

	@ManyToMany(targetEntity = J1708DataFault.class, fetch = FetchType.LAZY)
	@JoinTable(name = "GENERICDATAFAULT_ENGINE_TYPE", joinColumns = @JoinColumn(name = "SUPPORTEDENGINES_ID"), inverseJoinColumns = @JoinColumn(name = "FAULTS_UNIQID"))
	private Set<J1708DataFault> j1708Faults = new HashSet<J1708DataFault>();

	/**
	 * mappedBy makes the PidItem side own this link, so its rows are written from
	 * PidItem.supportedEngines, not from this set.
	 */
	@ManyToMany(fetch = FetchType.LAZY, mappedBy = "supportedEngines")
	private Set<PidItem> pidItems = new HashSet<PidItem>();

	@ManyToMany(fetch = FetchType.LAZY, mappedBy = "engineTypes")
	private Set<SignalPoint> signalPoints = new HashSet<SignalPoint>();

/*
	 * 
	 * Business Methods
	 */

	/**
	 * Finds a J1708 Fault within this EngineType
	 * 
	 * @param address
	 * @param sid
	 * @param pid
	 * @param fmi
	 * @return the matching fault, or null if there isn't one.
	 */
	public J1708DataFault getJ1708Fault(int address, int sid, int pid, int fmi) {
		// Linear scan that returns the first fault whose MID equals the address and whose SID, PID
		// and FMI all match.
		for (J1708DataFault j1708Fault : getJ1708Faults())
			if (j1708Fault.getMid() == address && j1708Fault.getSid() == sid && j1708Fault.getPid() == pid
					&& j1708Fault.getFmi() == fmi)
				return j1708Fault;
		return null;
	}

	/**
	 * Finds a J1939 Fault within this Engine.
	 * 
	 * @param address
	 * @param spn
	 * @param fmi
	 * @return the matching fault, or null if there isn't one.
	 */
	public J1939DataFault getJ1939Fault(int address, int spn, int fmi) {
		// Linear scan that returns the first fault matching address, SPN and FMI; its cost grows
		// with the number of linked J1939 faults.
		for (J1939DataFault j1939Fault : getJ1939Faults())
			if (j1939Fault.getAddress() == address && j1939Fault.getSpn() == spn && j1939Fault.getFmi() == fmi)
				return j1939Fault;
		return null;
	}

	/**
	 * Enforce various constraints on this EngineType; please be careful with them.
	 * 
	 * @throws ConstraintException
	 */
	@Override
	@PreUpdate
	@PrePersist
	public void constraints() throws ConstraintException {
		// Simulated engine types skip every check and can be saved with duplicate block and level
		// pairs.
		if (isSimulated())
			return;
		
		// Verify that Engine does not contain two or more parameters with the same block and level.
		Mapping<DataEngineParameter, Pair<Pair<Integer, Integer>, DataEngineParameter>> m = new Mapping<DataEngineParameter, Pair<Pair<Integer, Integer>, DataEngineParameter>>(
				parameters) {
			@Override
			protected Pair<Pair<Integer, Integer>, DataEngineParameter> map(DataEngineParameter from) {
				// Each parameter is keyed by its (block, level) pair. For example, A(1,2), B(1,2)
				// and C(1,3) reduce to {(1,2): [A,B], (1,3): [C]}, so only the (1,2) group is
				// reported.
				return Pair.pair(Pair.pair(from.getBlock(), from.getLevel()), from);
			}
		};
		Map<Pair<Integer, Integer>, Collection<DataEngineParameter>> reduction = Mapping.reduce(m);
		List<String> errors = new ArrayList<String>();
		for (Collection<DataEngineParameter> set : reduction.values()) {
			if (set.size() > 1) {
				// Every member of a group shares the same block and level, so the first one is
				// enough for the message; the whole group is then appended by its toString.
				DataEngineParameter p = set.iterator().next();
				errors.add("Engine " + getName() + " has multiple parameters with the same block " + p.getBlock()
						+ " and level " + p.getLevel() + ". " + set);
			}
		}
		// All duplicate groups are joined with newlines into one ConstraintException, so a single
		// failed save reports every conflict, not just the first.
		if (errors.size() > 0) {
			Iterator<String> it = errors.iterator();
			StringBuilder sb = new StringBuilder(it.next());
			while (it.hasNext())
				sb.append('\n').append(it.next());
			throw new ConstraintException(sb.toString());
		}
	}

/*
	 * 
	 * Getters / Setters
	 */

	public Set<J1708DataFault> getJ1708Faults() {
		// The relation name passed here is "faults", the same string used for the J1939 set, while
		// the other getters pass their own field names.
		return ManyToManySet.create(this, j1708Faults, "faults",
				new ManyToManySet.Wrapper<EngineType, J1708DataFault>() {
			@Override
			public Collection<EngineType> getCollection(J1708DataFault that) {
				return that.getSupportedEngines();
			}
		});
	}

	public Set<J1939DataFault> getJ1939Faults() {
		return ManyToManySet.create(this, j1939Faults, "faults",
				new ManyToManySet.Wrapper<EngineType, J1939DataFault>() {
			@Override
			public Collection<EngineType> getCollection(J1939DataFault that) {
				return that.getSupportedEngines();
			}
		});
	}

	@Override
	public Set<DataEngineParameter> getParameters() {
		return ManyToManySet.create(this, parameters, "parameters",
				new ManyToManySet.Wrapper<EngineType, DataEngineParameter>() {
			@Override
			public Collection<EngineType> getCollection(DataEngineParameter that) {
				return that.getSupportedEngines();
			}
		});
	}

	public Set<PidItem> getPidItems() {
		return ManyToManySet.create(this, pidItems, "pidItems",
				new ManyToManySet.Wrapper<EngineType, PidItem>() {
			@Override
			public Collection<EngineType> getCollection(PidItem that) {
				return that.getSupportedEngines();
			}
		});
	}

	@Override
	public Set<SignalPoint> getSignalPoints() {
		// Unlike the other wrappers, the callback here reads getEngineTypes from the signal point,
		// matching its mappedBy name "engineTypes".
		return ManyToManySet.create(this, signalPoints, "signalPoints",
				new ManyToManySet.Wrapper<EngineType, SignalPoint>() {
			@Override
			public Collection<EngineType> getCollection(SignalPoint that) {
				return that.getEngineTypes();
			}
		});
	}

}
