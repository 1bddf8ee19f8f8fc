package itec.xml;

import org.xml.sax.Attributes;

/**
 * A source of existing objects for XMLObjectUpdater: finds the object an element refers to,
 * takes newly built objects and deletes removed ones.
 */
public interface ReferenceResolver {
    /**
     * @return the existing object of the class that the attributes and keys name, or null when
     * this resolver does not know it.
     * @throws ObjectMissingException when it should exist and does not.
     */
    Object lookupObject(Class<?> clss, Attributes attrs, Attributes keys) throws ObjectMissingException;

    /**
     * Called for each object built from the XML.
     * @param persist whether the object is to be stored
     * @param top whether it is a top-level object of the document
     * @param isNew whether the XML creates it rather than updating it
     * @return the object to use in its place, or null to keep it
     */
    Object register(Object o, boolean persist, boolean top, boolean isNew);

    /** Called for each object that the XML deletes. */
    void delete(Object o);
}
