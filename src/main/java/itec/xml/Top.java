package itec.xml;

import org.xml.sax.Attributes;

/**
 * An object that heads a tree of XML objects: it is asked for children that the resolvers can't
 * find, and told when it has been read.
 */
public interface Top {
    /**
     * @return the object to use for the missing one.
     */
    Object objectMissing(ObjectMissingException e, Class<?> clss, Attributes attrs, Attributes keys);

    /** Called when all of this object's attributes have been set. */
    void doneLoading();
}
