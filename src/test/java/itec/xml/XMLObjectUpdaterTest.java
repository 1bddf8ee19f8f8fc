/*
 * Checks that XMLObjectUpdater builds Person beans from an IXB list. A property may come from an
 * attribute or from a child element, and a nested element marked with ixb:class becomes the linked
 * Person.
 */
package itec.xml;

import static org.junit.Assert.assertEquals;

import java.util.List;

import org.junit.Test;

public class XMLObjectUpdaterTest {
	public static class Person {
		private String name;
		private int age;
		private Person friend;

		public String getName() { return name; }
		public void setName(String name) { this.name = name; }
		public int getAge() { return age; }
		public void setAge(int age) { this.age = age; }
		public Person getFriend() { return friend; }
		public void setFriend(Person friend) { this.friend = friend; }
	}

	/**
	 * The prefix is declared on the root element, so ixb:class on the nested friend element
	 * resolves to XML.IXB_URI.
	 */
	private static final String IXB = " xmlns:ixb=\"" + XML.IXB_URI + "\"";

	@Test
	public void buildsObjectsFromIxbXml() throws Exception {
		XMLObjectUpdater updater = new XMLObjectUpdater(true);
		updater.addClass("Person", Person.class);
		List<Person> people = updater.parseMultiple(new java.io.StringReader(
				"<list" + IXB + "><Person name=\"Ann\"><age>31</age>"
				+ "<friend ixb:class=\"Person\" name=\"Bob\" age=\"40\"/></Person>"
				+ "<Person name=\"Cy\" age=\"7\"/></list>"), Person.class);
		assertEquals(2, people.size());
		// Ann's age comes from a child element and Bob's from an attribute; Cy's age is not
		// checked.
		Person ann = people.get(0);
		assertEquals("Ann", ann.getName());
		assertEquals(31, ann.getAge());
		assertEquals("Bob", ann.getFriend().getName());
		assertEquals(40, ann.getFriend().getAge());
		assertEquals("Cy", people.get(1).getName());
	}
}
