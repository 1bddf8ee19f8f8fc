/*
 * Maps the XML of a WAC request to Java objects through JAXB field access. The root element wac
 * holds single child elements for timestamp, wac, user, vehicle and updateInfo, and repeated
 * module and keyStroke elements. Objects are filled by unmarshalling only: there are no setters,
 * and the getters hand out the live lists.
 */
package com.torriza.vei.blue.wac;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * The record of one calibration update, as kept in a WAC request file: who updated which vehicle
 * with which tool, the calibration changes of each module and the key strokes of the update.
 * Stored as XML (JAXB); times are xs:dateTime.
 */
@XmlRootElement(name = "wac")
@XmlAccessorType(XmlAccessType.FIELD)
public class WacDataFile {
	private Calendar timestamp;
	private String wac;
	private User user;
	private Vehicle vehicle;
	private UpdateInfo updateInfo;
	/**
	 * Each module element becomes one entry in file order; the list starts empty, so a file
	 * without any yields an empty list rather than null.
	 */
	@XmlElement(name = "module")
	private List<WacModule> updatedModules = new ArrayList<WacModule>();
	/**
	 * The same holds for keyStroke elements.
	 */
	@XmlElement(name = "keyStroke")
	private List<KeyStroke> keyStrokes = new ArrayList<KeyStroke>();

	public Calendar getTimestamp() {
		return timestamp;
	}

	public String getWac() {
		return wac;
	}

	public User getUser() {
		return user;
	}

	public Vehicle getVehicle() {
		return vehicle;
	}

	public UpdateInfo getUpdateInfo() {
		return updateInfo;
	}

	public List<WacModule> getUpdatedModules() {
		return updatedModules;
	}

	public List<KeyStroke> getKeyStrokes() {
		return keyStrokes;
	}

	/**
	 * The technician who made the update and the dealer he works for.
	 */
	@XmlAccessorType(XmlAccessType.FIELD)
	public static class User {
		private String login;
		private String dealerAccount;
		private String dealerLocation;

		public String getLogin() {
			return login;
		}

		public String getDealerAccount() {
			return dealerAccount;
		}

		public String getDealerLocation() {
			return dealerLocation;
		}
	}

	/**
	 * The vehicle that was updated, each value read as text from the child element of the same
	 * name; mileage stays text as well and is not parsed.
	 */
	@XmlAccessorType(XmlAccessType.FIELD)
	public static class Vehicle {
		private String vin;
		private String chassis;
		private String mileage;
		private String engineSerialNumber;

		public String getVin() {
			return vin;
		}

		public String getChassis() {
			return chassis;
		}

		public String getMileage() {
			return mileage;
		}

		public String getEngineSerialNumber() {
			return engineSerialNumber;
		}
	}

	/**
	 * The tool that made the update, and when the update started and completed.
	 */
	@XmlAccessorType(XmlAccessType.FIELD)
	public static class UpdateInfo {
		private String toolId;
		/**
		 * Both times are read from xs:dateTime text into Calendar objects; either is null when its
		 * element is missing.
		 */
		private Calendar start;
		private Calendar end;

		public String getToolId() {
			return toolId;
		}

		public Calendar getStart() {
			return start;
		}

		public Calendar getEnd() {
			return end;
		}
	}

	/**
	 * One module's calibration change.
	 */
	@XmlAccessorType(XmlAccessType.FIELD)
	public static class WacModule {
		private String moduleType;
		private String calibrationType;
		/**
		 * status and both calibrations are kept as the file's text; nothing here checks their
		 * values.
		 */
		private String status;
		private String oldCalibration;
		private String newCalibration;

		public String getModuleType() {
			return moduleType;
		}

		public String getCalibrationType() {
			return calibrationType;
		}

		public String getStatus() {
			return status;
		}

		public String getOldCalibration() {
			return oldCalibration;
		}

		public String getNewCalibration() {
			return newCalibration;
		}
	}

	/**
	 * One key press during the update, with its time and type as the file gives them.
	 */
	@XmlAccessorType(XmlAccessType.FIELD)
	public static class KeyStroke {
		private Calendar timestamp;
		private String keyStrokeType;

		public Calendar getTimestamp() {
			return timestamp;
		}

		public String getKeyStrokeType() {
			return keyStrokeType;
		}
	}
}
