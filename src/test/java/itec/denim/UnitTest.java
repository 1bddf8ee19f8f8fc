/*
 * Looks units up from the in-memory database and checks formatting, the English display unit and
 * conversions through UnitValue.as.
 */
package itec.denim;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import com.torriza.vei.vehicle.uom.IUnit.UOMSystem;
import com.torriza.vei.vehicle.uom.UnitValue;

import javax.persistence.EntityManager;

import org.junit.Test;

/**
 * Units as the engine tests look them up.
 */
public class UnitTest {

	@Test
	public void findsRpmAndMs() {
		System.setProperty(DataAccess.MEMORY_PROPERTY, "true");
		EntityManager em = DataAccess.getInstance().getEntityManager();
		Unit rpm = Unit.find(em, "RPM");
		assertEquals("RPM", rpm.format());
		// RPM is its own display unit in the English system.
		assertSame(rpm, rpm.getDisplayUnit(UOMSystem.ENGLISH));
		// 1.5 s converted to ms is 1.5 × 1000 = 1500, within 1e-9.
		assertEquals(1500, new UnitValue(1.5, Unit.find(em, "s")).as(Unit.find(em, "ms")), 1e-9);
		// 100 °C in the English display unit for °C reads 212, its value on the Fahrenheit scale.
		assertEquals(212, new UnitValue(100, Unit.find(em, "°C")).as(Unit.find(em, "°C").getDisplayUnit(UOMSystem.ENGLISH)), 1e-9);
	}
}
