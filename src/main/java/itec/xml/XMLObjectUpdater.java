/*
 * Builds new Java objects, or updates existing ones, from a stream of SAX events. Object elements
 * and property elements alternate, and the nextIsAttr flag tracks which kind the next start tag
 * is. Each object element gets a pooled UpdateInfo, and these are chained through previous to form
 * a stack rooted at current. A property's text or nested object is applied when its end tag
 * arrives, and the element's own XML attributes are applied in end(). Objects come from earlier
 * numeric ids, then the registered resolvers, then reflective construction. Finished top-level new
 * objects are reported through parsedObject.
 */
package itec.xml;

import itec.util.MapK;
import itec.util.ReflectionHelper;
import itec.util.WrapK;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.StringReader;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Member;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.ext.LexicalHandler;
import org.xml.sax.helpers.AttributesImpl;
import org.xml.sax.helpers.DefaultHandler;

/**
 * The instance acts as its own content, lexical, entity, error and DTD handler, and keeps its
 * parse state in instance fields that startDocument resets.
 */
public class XMLObjectUpdater extends DefaultHandler implements LexicalHandler {
    
    static Log logger = LogFactory.getLog(XMLObjectUpdater.class);
    private static ReflectionHelper rhelp = ReflectionHelper.getInstance();

    /**
     * Copied into nextIsAttr at startDocument. When true, the root element is only a wrapper, and
     * each of its children becomes a top-level object.
     */
    private boolean multipleObjects;
    /**
     * While true, characters keeps leading whitespace, so CDATA content is not stripped.
     */
    private boolean inCData=false;
    /**
     * Passed negated as the persist flag to every resolver's register call.
     */
    private boolean noRegister;

    /**
     * Only the first resolverCount slots are used, and they are queried in index order.
     */
    private ReferenceResolver [] resolvers;
    private int resolverCount;
    private String objectURI;

    public XMLObjectUpdater() {
        this((ReferenceResolver)null, false, true);
    }
    public XMLObjectUpdater(boolean multipleObjects) {
        this((ReferenceResolver)null, multipleObjects, true);
    }
    /**
     * 
     * @param source provider that will assist in resolving references within the XML document.
     * This can be null if the documents will not contain any references.
     */
    public XMLObjectUpdater(ReferenceResolver source, boolean multipleObjects, boolean noRegister) {
        // An optional resolver is added before the built-in one, so it is consulted first.
        if(source!=null) addResolver(source);
        // The built-in resolver answers only for enum classes. Its delete does nothing, and its
        // register returns null so the loop moves on to the other resolvers.
        addResolver(new ReferenceResolver() {

            @Override
            public void delete(Object o) {
                
            }

            @Override
            public Object lookupObject(Class<?> clss, Attributes attrs, Attributes keys) throws ObjectMissingException {
                Object v=null;
                if(clss.isEnum()) {
                    String name = attrs.getValue("name");
                    if(name!=null) {
                        // try first in whatever case they provided it
                        try {
                            // An exact match is tried first. For example, name="red" fails on a
                            // constant RED, then the uppercase retry finds it. If the retry also
                            // fails, its IllegalArgumentException leaves lookupObject.
                            v = Enum.valueOf((Class) clss, name);
                        } catch(IllegalArgumentException e) {
                            // if we are here, it means the enum constant they asked for has no match.
                            // so try again in uppercase
                            name = name.toUpperCase(Locale.ENGLISH);
                            v = Enum.valueOf((Class) clss, name);
                        }
                    }
                }
                // Null for non-enum classes or a missing name lets the caller try the next
                // resolver.
                return v;
            }

            @Override
            public Object register(Object o, boolean persist, boolean top, boolean isNew) {
                return null;
            }
        });
        this.multipleObjects = multipleObjects;
        this.noRegister = noRegister;
    }
    public XMLObjectUpdater(ReferenceResolver source) {
        this(source, false, true);
    }
    public void setNoRegister(boolean noRegister) {
        this.noRegister = noRegister;
    }
    public boolean getNoRegister() {
        return noRegister;
    }

    public void setMultipleObjects(boolean multipleObjects) {
        this.multipleObjects = multipleObjects;
    }
    public boolean getMultipleObjects() {
        return multipleObjects;
    }

    /**
     * The first non-null answer wins. An ObjectMissingException from any resolver ends the loop
     * and propagates to resolveObject.
     */
    protected Object lookupObject(Class clss, Attributes attrs, Attributes keys) throws ObjectMissingException {
        Object r = null;
        for(int i=0;i<resolverCount;i++) {
            if((r = resolvers[i].lookupObject(clss, attrs, keys))!=null) {
                return r;
            }
        }
        return null;
    }
    
    /** set this to only process attributes matching an enclosing name space. Set it null to process everything. 
     * This should always be interned
     */
    public void setObjectURI(String objectURI) {
        this.objectURI = objectURI==null? null : objectURI.intern();
    }
    public String getObjectURI() {
        return objectURI;
    }
    /**
     * With no objectURI, only names with no namespace (null or "") pass; otherwise the URI must
     * equal objectURI.
     */
    private final boolean testURI(String uri) { return objectURI==null? uri==null||uri.length()==0 : objectURI.equals(uri); }

    /**
     * Parameter types of a public static objectMissing(ObjectMissingException, Attributes,
     * Attributes) looked up on a ref tag's class.
     */
    private final static Class [] findArgs = { ObjectMissingException.class, Attributes.class, Attributes.class };

    /**
     * Innermost open object. Outer ones are reached through previous.
     */
    protected UpdateInfo current;
    /**
     * Free list of cleared infos, linked through previous.
     */
    protected UpdateInfo pool;
    protected UpdateInfo top;
    private static final int MAX_POOL=400;

    /**
     * Per-element state for one object being built. It is an inner class so it can reach
     * references, resolvers and ignoreUnknownClasses.
     */
    public class UpdateInfo {
        /**
         * Parent while the info is open, and the next free entry while it sits in the pool.
         */
        UpdateInfo previous;
        /* The destination object */
        Object object;
        /* the current value of an attribute of interest */
        Object attrValue;
        /**
         * Names of the properties flagged as modified; only these are applied when
         * updating an existing object.
         */
        List<String> modified;
        /**
         * An array list of the values of a particular attribute if and only if those
         * object values are to be treated like a collection of objects.
         */
        List<Object> attrValues;
        /**
         * The attributes that came with the declaration of this object.
         */
        AttributesImpl attrs=new AttributesImpl();
        /** Allocated and reused keys array */
        AttributesImpl keys;
        /** how the old tag treats this object: as a reference, a deletion, or a new/updated object */
        boolean ref, del, isNew;
        /** if this element does not represent a specific property of a parent */
        boolean flattened;
        /**
         * Set by old="remove". Removed children are not added to the parent in setAttribute, and a
         * top-level remove is passed to the resolvers for deletion.
         */
        boolean remove;
        /**
         * True when this info owns a slot in references. Such infos are never pooled, because the
         * list still points at them.
         */
        boolean isref;
        /**
         * When true, child properties arrive as Entry objects and are put into the Map.
         */
        boolean ismap;
        public Class<?> clazz;

        /**
         * The index for the attribute name last seen.
         */
        int attrModified=-1, reference=-1;

        /**
         * constructor holds element text used as the single constructor or factory argument;
         * attribute is the property being read; old is the ixb "old" value.
         */
        String className, constructor, attribute, old;

        /**
         * Drops data before pooling. Flags, keys, attrs and reference are left alone because reset
         * overwrites them on reuse.
         */
        public void clear() {
            object = null;
            attrValue = null;
            if(modified!=null) modified.clear();
            attrValues = null;
            className=null;
            constructor=null;
            attribute=null;
        }

        /**
         * Walks outward from this info and resolves the nearest object whose class is Top; returns
         * null if none encloses it.
         */
        private Top top() throws SAXException {
            if(Top.class.isAssignableFrom(clazz)) return (Top) resolveObject();
            if(previous!=null) return previous.top();
            return null;
        }
        /**
         * Resolve what we are going to act on based on the information available to
         * us at the time we ask.
         */
        public Object resolveObject() throws SAXException {
            if(object==null) {
                // A non-owner with an id reuses the owner's object. For example, the first id="3"
                // owns slot 3, and a later id="3" resolves to that same object. An empty or
                // out-of-range slot throws.
                if(!isref && reference!=-1) {
                    if(reference < references.size()) {
                        UpdateInfo ref = references.get(reference);
                        if(ref!=null) {
                            return object = ref.resolveObject();
                        }
                    }
                    throw new IllegalStateException("Illegal XML input. Reference id "+reference+" found but no prior reference made.");
                }
                // clazz is null when resolveClass could not load the class.
                if(clazz==null) {
                    if(ignoreUnknownClasses) {
                        logger.warn("Ignoring class not found for "+className);
                        return null;
                    }
                    throw new SAXException("Class not found for "+className);
                }
                ObjectMissingException ome=null;
                try {
                    object = lookupObject(clazz, attrs, keys);
                } catch (ObjectMissingException lome) {
                    // The nearest Top around current gets a chance to supply the object. Its
                    // answer is returned at once and skips construction and registration.
                    if(current!=null) {
                        Top t = current.top();
                        if(t!=null) {
                            return object = t.objectMissing(lome, clazz, attrs, keys);
                        }
                    }
                    ome = lome;
                }
                // Only ref tags try the class's own static objectMissing. Any failure there is
                // ignored so the error below reports it.
                if(object==null && ref) {
                    try {
                        Method con = clazz.getMethod("objectMissing", findArgs);
                        if(Modifier.isStatic(con.getModifiers())) {
                            object = con.invoke(null, ome, attrs, keys);
                        }
                    } catch(Exception xme) {
                        // ignore, we'll just throw our own
                    }
                }
                // A ref tag without constructor text never creates an object, so it fails here,
                // wrapping the lookup exception when there was one.
                if(object==null && ref && (constructor==null || constructor.length()==0)) {
                    if(ome==null) {
                        throw new SAXException("Couldn't find data for reference tag "+className+"( resolved to class "+clazz.getName()+").");
                    }
                    throw new SAXException(ome);
                }
                if(object==null) {
                    String create = XML.getIXBValue(attrs, "create");
                    int argcnt = constructor!=null && constructor.length()>0? 1 : 0;
                    // The ixb "create" value and the argument count pick either a Constructor or a
                    // Method. A Method is invoked with a null target, so it must be static.
                    Member con=rhelp.constructorForClass(clazz, create, argcnt);
                    if(con==null) {
                        throw new SAXException("Couldn't find constructor for "+clazz.getName()+" for "+className);
                    }
                    try {
                        Class [] types = con instanceof Constructor
                        ? ((Constructor)con).getParameterTypes()
                        : ((Method)con).getParameterTypes();
                        Object[] args = new Object[argcnt];
                        if(argcnt > 0) {
                            // The element's text is converted to the first parameter's type.
                            args[0] = rhelp.valueForClass(types[0], constructor);
                        }
                        if(con instanceof Constructor) {
                            object = ((Constructor)con).newInstance(args);
                        } else {
                            try {
                                object = ((Method)con).invoke(null, args);
                            } catch (InvocationTargetException e) {
                                // An enum factory that rejects the text is retried once in
                                // uppercase. Any other cause leaves object null, which leads to
                                // the IllegalStateException below.
                                if(clazz.isEnum() && e.getTargetException() instanceof IllegalArgumentException ) {
                                    // retry the enum lookup in uppercase
                                    args[0] = args[0].toString().toUpperCase(Locale.ENGLISH);
                                    object = ((Method)con).invoke(null, args);
                                }
                            }
                        }
                        if(object!=null) {
                            // first resolver to respond with a new object tell us so
                            for(int i=0;i<resolverCount;i++) {
                                Object r;
                                // persist is !noRegister and top is true only for a top-level
                                // element. The first non-null return replaces the new object.
                                if((r = resolvers[i].register(object, !noRegister, previous==null, isNew))!=null) {
                                    object = r;
                                    break;
                                }
                            }
                        }
                    } catch(InvocationTargetException ite) {
                        // Runtime exceptions and errors thrown by the constructor are rethrown as
                        // they are, and checked ones are wrapped in SAXException.
                        Throwable we = ite.getTargetException();
                        if(we instanceof RuntimeException) throw (RuntimeException) we;
                        if(we instanceof Exception) throw new SAXException((Exception)we);
                        if(we instanceof Error) throw (Error) we;
                        throw new SAXException(ite);
                    } catch(InstantiationException iee)
                    {
                        throw new SAXException(iee);
                    } catch(IllegalAccessException iae) {
                        throw new SAXException(iae);
                    }
                }
                if(object==null) {
                    throw new IllegalStateException("Object could not be allocated for "+clazz.getName()+".");
                }
            }
            return object;
        }
        void addModified(String nm) throws SAXException {
            // Only plain updates of existing objects keep a list. New, referenced and deleted
            // objects either take every property or none.
            if(!del && !ref && !isNew) { // deleted entries shouldn't care about changing attributes
                if(modified == null) modified = new ArrayList<>(5);
                modified.add(nm);
            }
        }
        void setKeys(org.xml.sax.Attributes keys) throws SAXException {
            // Keys feed lookupObject, so they must arrive before anything resolves the object.
            if(object!=null) throw new SAXException("key tag for "+className+" occurred after modified property tags.");
            if(this.keys==null) this.keys = new AttributesImpl();
            this.keys.setAttributes(keys);
            // Without an old attribute, a key tag turns the element into an update of existing
            // data.
            if(old==null) isNew=false; // consider this an update, since you are setting keys. can't create without existing data.
        }
        void setAttribute(UpdateInfo value) throws SAXException {
            // The first child value goes in attrValue. A second one starts a list holding both, so
            // three child objects under one property yield a list of three. Null values after the
            // first are dropped.
            if(attrModified >= 0 && (!value.remove)) {
                if(attrValue==null) {
                    attrValue = value.resolveObject();
                } else {
                    if(attrValues == null)  {
                        attrValues = new ArrayList<>(20);
                        attrValues.add(attrValue);
                    }
                    Object o = value.resolveObject();
                    if(o!=null) {
                        attrValues.add(o);
                    }
                }
            }
            // The child is always offered back to the pool once its object has been taken.
            returnInfo(value);
        }
        private final void setProperty(String attribute, Object ov) throws SAXException {
            // Does nothing while no object exists, for example when an unknown class was ignored.
            if(object==null) return;
            try {
                if(ismap) {
                    Entry e = (Entry) ov;
                    ((Map)object).put(e.key, e.value);
                } else {
                    rhelp.setProperty(object, attribute, ov);
                }
            } catch(NoSuchMethodException nsm) {
                // A bad property on a new object is only warned about when the class also has no
                // getter for it. On updates it is always warned about, and never thrown.
                if((!isNew
                        || rhelp.getterForProperty(object.getClass(), attribute)==null)
                        && logger.isWarnEnabled())
                    logger.warn(attribute+" is an invalid attribute for "+object.getClass().getName());
            } catch(InvocationTargetException ite) {
                Throwable we = ite.getTargetException();
                if(we instanceof RuntimeException) throw (RuntimeException) we;
                if(we instanceof Exception) throw new SAXException((Exception)we);
                if(we instanceof Error) throw (Error) we;
                throw new SAXException(ite);
            }
        }
        void endAttribute(String characters) throws SAXException {
            // Value priority: collected list, then a single object, then non-empty text, else
            // null.
            if(attrModified >= 0) { // only process and find object if we will be acting on it
                resolveObject();
                if(attrValue!=null) {
                    Object v = attrValue;
                    attrValue = null;
                    if(attrValues!=null) {
                        setProperty(attribute, attrValues);
                        attrValues = null;
                    } else {
                        setProperty(attribute, v);
                    }
                } else if(characters!=null && characters.length()>0) {
                    setProperty(attribute, characters);
                } else {
                    setProperty(attribute, null);
                }
                // For existing objects the list entry is blanked. A repeated property element, or
                // an XML attribute of the same name in end(), is then not applied again.
                if(!isNew) modified.set(attrModified, null);
                attrModified=-1;
            }
            attribute = null;
        }
        void setConstructorCharacters(String c) {
            // Only non-empty text seen before the object exists can become the constructor
            // argument.
            if(c!=null && c.length()>0 && object == null) constructor = c;
        }
        /**
         * We open child elements for contained attribute values, so that we only read in requested objects.
         */
        void startAttribute(String atName) {
            attribute = atName;
            // New objects accept every property (index 0), and updates only listed ones. For
            // example, with modified=["name","size"], "size" gives 1 and "color" gives -1, which
            // is skipped.
            attrModified = isNew? 0 : modified==null? -1 : modified.indexOf(atName);
        }
        UpdateInfo(String nm, Attributes attrs, UpdateInfo pre) throws SAXException {
            reset(nm, attrs, pre);
        }
        /**
         * Reinitialises every per-element field from the tag and its attributes, so a pooled info
         * behaves like a new one.
         */
        void reset(String nm, Attributes ats, UpdateInfo prev) throws SAXException {
            reference = -1;
            className = nm;
            attrs.setAttributes(ats);
            // The tag "entry" always maps to Entry, which is used for Map contents.
            if(nm.equals("entry")) {
                clazz = itec.xml.XMLObjectUpdater.Entry.class;
            } else {
                clazz = resolveClass(nm, attrs);
            }
            old = XML.getIXBValue(attrs, "old");
            if(old!=null) {
                isNew = false;
                del = false;
                remove=false;
                // Accepts only ref, delete, remove, update or none; the first match sets its flag.
                // Both "update" and "none" leave isNew true.
                if(!(ref=old.equals("ref")) && !(del = old.equals("delete")) && !(remove = old.equals("remove")) && !(isNew = old.equals("update")) && !(isNew = old.equals("none"))) {
                    throw new SAXException("Unknown old tag: "+old);
                }
            } else {
                ref = del = remove = false;
                // Without an old attribute, the element is new unless it carries an ixb oid.
                isNew = XML.getIXBValue(attrs, "oid")==null;
            }
            String id = XML.getIXBValue(attrs, "id");
            isref = false;
            // A numeric id claims its slot, padding with nulls. For example, id="2" on an empty
            // list adds null, null, then this info. Non-numeric ids throw NumberFormatException.
            if(id!=null) {
                reference = Integer.parseInt(id);
                int s = references.size();
                if(s<=reference) {
                    isref = true;
                    while(s++ < reference) {
                        references.add(null);
                    }
                    references.add(this);
                } else {
                    if(references.get(reference)==null) {
                        isref = true;
                        references.set(reference, this);
                    }
                }
            }
            attrModified = -1;
            if(modified!=null) modified.clear();
            object = null;
            previous = prev;
            constructor = null;
            flattened = false;
            if(keys!=null) keys.clear();
            attrValues = null;
            attrValue = null;
            attribute = null;
            ismap = clazz!=null && Map.class.isAssignableFrom(clazz);
        }

        /**
         * Runs after all child properties have been handled, so XML attributes are applied after
         * element properties.
         */
        void end() throws SAXException {
            // Deleted elements and removed top-level elements are resolved and handed to every
            // resolver's delete.
            if(del || (remove && previous==null)) {
                // deleted or removed top-level objects are handed to the resolvers for deletion
                Object o = resolveObject();
                for(int i=0;i<resolverCount;i++) {
                    resolvers[i].delete(o);
                }
            } else if(isNew || (modified!=null && modified.size()>0)) {
                int atlen = attrs.getLength();
                Object o = resolveObject();
                for(int i=0;i<atlen;i++) {
                    if(testURI(attrs.getURI(i))) {
                        String nm = attrs.getLocalName(i);
                        if(nm.length()>0 && (isNew || modified.contains(nm))) {
                            // The ixb and ID attributes and namespace declarations are never
                            // treated as properties.
                            if(!"ixb".equals(nm) && !"ID".equals(nm) && !attrs.getQName(i).startsWith("xmlns:")) {
                                setProperty(nm, attrs.getValue(i));
                            }
                        }
                    }
                }
                // doneLoading runs once the XML attributes are set.
                if(o instanceof Top) {
                    ((Top)o).doneLoading();
                }
            }
        }
    }

    private int infoPoolSize=0;

    /**
     * Number of open elements inside a skipped subtree. While it is above zero, start and end tags
     * only adjust it, and text is dropped.
     */
    private int ignoreDepth = 0;
    /**
     * Text buffer for the current element. It is reset at every start and end tag, so only text
     * after the last child element survives.
     */
    private char [] characters = new char[30];
    private int charactersEnd=0;
    /**
     * True means the next start tag names a property of current (or is the wrapper root); false
     * means it opens an object.
     */
    boolean nextIsAttr;

    /**
     * Last top-level new object parsed; cleared at startDocument.
     */
    private Object object;

    /**
     * Indexed by numeric id, and cleared at the start and end of each document.
     */
    private List<UpdateInfo> references = new ArrayList<UpdateInfo>();

    /////////////////////////////////////////////////////////////////////////////
    /////////////////////////// Class Name Resolution ///////////////////////////
    /////////////////////////////////////////////////////////////////////////////

    private MapK<String,Class> classNameTranslation = WrapK.wrap(new HashMap<String,Class>());

    /** add a class to the list of those resolvable by tag. */
    public void addClass(String name, Class c) {
        classNameTranslation.put(name, c);
    }
    /** Normally would just do Class.forName(qName), but can be overridden to work harder. */
    public Class resolveClass(Class dummy, String qName, Attributes atts) throws SAXException {
        return resolveClass(qName, atts);
    }
    /** Normally would just do Class.forName(qName), but can be overridden to work harder, e.g. to accept unqualified
     * class names. */
    public Class resolveClass(String qName, Attributes atts) throws SAXException {
        // An ixb "pkg" value, when present, qualifies the class name.
        return resolveClass(XML.getIXBValue(atts, "pkg"), qName, atts);
    }

    private Class resolveClass(String currentPkg, String qName, Attributes atts) throws SAXException {
        // An ixb "class" value overrides the tag name. The dash becomes $, so "Outer-Inner" loads
        // Outer$Inner.
        String cls = XML.getIXBValue(atts, "class");
        Class clazz = null;
        if(cls==null) cls = qName;
        // convert inner class dash notation to dollar sign
        cls = cls.replace('-','$');

        try {
            // With a package the name is loaded directly, bypassing addClass names and imports.
            if(currentPkg != null) {
                clazz = Class.forName(currentPkg+"."+cls);
            } else {
                clazz = mapResolveClassName(null, cls);
                if(clazz==null) {
                    clazz = Class.forName(cls);
                }
            }
        } catch(ClassNotFoundException cnf) {

        }
        // Null on ClassNotFoundException. resolveObject later throws or ignores it depending on
        // ignoreUnknownClasses.
        return clazz;
    }
    /**
     * Lookup order: the exact name registered with addClass, then the package-qualified name, then
     * the imports.
     */
    protected Class mapResolveClassName(String currentPkg, String cls) {
        // allow lookup by simple name
        Class c = classNameTranslation.getK(cls);
        if(c==null) {
            c=classNameTranslation.getK(currentPkg+"."+cls);
        }
        return c==null? imports.classForTag(cls) : c;
    }

    public Object getObject() {
        return object; // if single object
    }

    /////////////////////////////////////////////////////////////////////////////
    //////////////////////////////// W3C SAX Code ///////////////////////////////
    /////////////////////////////////////////////////////////////////////////////

    public void characters(char[] ch,int start,int length) throws SAXException {
        // Only the first chunk of non-CDATA text loses leading whitespace, and trailing whitespace
        // is removed later by trimWhiteOff. For example, "  a" with start 0 and length 3 becomes
        // start 2, length 1.
        if(ignoreDepth==0)
        {
            if(!inCData && charactersEnd==0) {
                int end=start+length-1;
                while(start <=end && Character.isWhitespace(ch[start])) {
                    start++;
                }
                length = end - start + 1;
            }
            if(length>0) {
                // Growth doubles or fits exactly plus 30. For example, capacity 30 with 25 used
                // and a 10-char chunk grows to max(60, 65) = 65.
                if(characters.length<length+charactersEnd) {
                    char [] n = new char[Math.max(characters.length*2, length+charactersEnd+30)];
                    System.arraycopy(characters, 0, n, 0, charactersEnd);
                    characters = n;
                }
                System.arraycopy(ch, start, characters, charactersEnd, length);
                charactersEnd += length;
            }
        }
    }

    /**
     * Resets per-document state. The pool, resolvers and class mappings carry over between
     * documents.
     */
    public void startDocument() throws SAXException {
        nextIsAttr = multipleObjects;
        current = null;
        object = null;
        references.clear();
        ignoreDepth=0;
        charactersEnd=0;
        inCData = false;
    }

    public void endDocument() throws SAXException {
        references.clear();
        // we keep the last object we parsed until we enter another
    }

    /**
     * Reuses a pooled info when one exists and pushes it as the new current.
     */
    private void startObject(String qName, Attributes atts) throws SAXException {
        UpdateInfo info;
        if(pool==null) {
            info = new UpdateInfo(qName, atts, current);
        } else {
            infoPoolSize--;
            info = pool;
            pool = pool.previous;
            info.reset(qName, atts, current);
        }
        current = info;
    }

    private void returnInfo(UpdateInfo old) {
        // Beyond MAX_POOL the info is not pooled.
        if(!old.isref) {
            old.clear();
            if(infoPoolSize++ < MAX_POOL) {
                old.previous = pool;
                pool = old;
            } else {
                if(logger.isTraceEnabled()) logger.trace("Updater pool max size reached");
            }
        }
    }

    @Override
    public void startElement(
            String uri,
            String localName,
            String qName,
            Attributes atts
    ) throws SAXException {
        if(ignoreDepth>0) {
            ignoreDepth++;
            return;
        }
        // Text seen before a child tag is discarded, so each element collects its own text.
        charactersEnd=0;
        if(nextIsAttr) {
            if(current!=null) {
                // Inside a ref element only key tags matter. Every child subtree is skipped,
                // including its end tag, through ignoreDepth.
                if(current.ref) {
                    if(XML.isIXB(uri.intern()) && localName.equals("key")) {
                        current.setKeys(atts);
                    }
                    ignoreDepth++;
                    return;
                } else if(XML.isIXB(uri.intern())) {
                    if(localName.equals("key")) {
                        current.setKeys(atts);
                    } else if(localName.equals("modified")) {
                        String md = atts.getValue("", "property");
                        if(md!=null) {
                            current.addModified(md);
                        }
                    } else if(localName.equals("create")) {
                        throw new SAXException("create constructor tag not yet supported.");
                    }
                    ignoreDepth++;
                    return;
                } else if(!testURI(uri)) {
                    ignoreDepth++;
                    return;
                }
                // Starts the property before deciding its shape, so attrModified is ready for
                // setAttribute.
                current.startAttribute(localName);
                // we can do several things, depending on the length of the attributes and the type of the sub element
                if((atts.getLength()>0 && (XML.getIXBValue(atts, "class")!=null || XML.getIXBValue(atts, "id")!=null))
                        || current.ismap) {
                    // complex sub object
                    startObject(localName, atts);
                    current.flattened = true;
                } else {
                    // The value comes from the element's text, or from object elements nested in
                    // it, which the else branch below opens.
                    nextIsAttr=false; // simple property value in the element text
                }
            } else {
                // The wrapper root in multiple-object mode; its children are top-level objects.
                nextIsAttr = false;
            }
        } else {
            if(!testURI(uri)) {
                ignoreDepth++;
                return;
            }
            // An object element, after which the next tags are its properties.
            startObject(localName, atts);
            nextIsAttr = true;
        }
    }

    private boolean ignoreUnknownClasses=false;
    public void setIgnoreUnknownClasses(boolean value) {
        // Logs the calling stack frame so the setting's origin can be found.
        if(value) logger.warn("XML Object Updater instance is set to ignore unknown class types:"+new Error().getStackTrace()[1]);
        this.ignoreUnknownClasses = value;
    }

    @Override
    public void endElement(
            String namespaceURI,
            String localName,
            String qName
    ) throws SAXException {
        // Ends of skipped elements only unwind the depth counter.
        if(ignoreDepth>0) {
            ignoreDepth--;
            return;
        }

        if(nextIsAttr) {
            if(current!=null) {
                // The object element closes: pop it, store its text as constructor text, and apply
                // its attributes in end().
                UpdateInfo self = current;
                current = self.previous;
                self.setConstructorCharacters(trimmedChars());
                self.end();
                self.previous=null;
                // Top-level: only new objects are reported, and the next tag opens another
                // top-level object.
                if(current == null) {
                    if(self.isNew) parsedObject(self.resolveObject());
                    if(!self.flattened) nextIsAttr=false;
                    returnInfo(self);
                } else {
                    // Nested: the parent gets the value. A flattened child also closes the
                    // property; otherwise the wrapping property element's end tag follows, so
                    // nextIsAttr becomes false.
                    current.setAttribute(self);
                    if(self.flattened) {
                        current.endAttribute(null);
                    } else {
                        nextIsAttr=false;
                    }
                }
            }
        } else {
            if(current!=null) {
                // End of a simple or wrapping property: apply its text or collected value, then go
                // back to property level.
                current.endAttribute(trimmedChars());
            }
            nextIsAttr=true;
        }
        charactersEnd = 0;
    }
    /**
     * Returns null instead of an empty string when no text remains.
     */
    private String trimmedChars() {
        trimWhiteOff();
        return charactersEnd>0? new String(characters, 0, charactersEnd) : null;
    }
    private void trimWhiteOff() {
        while(charactersEnd>0 && Character.isWhitespace(characters[charactersEnd-1])) charactersEnd--;
    }

    /////////////////////////////////////////////////////////////////////////////
    //////////////////////////// Lexical Handler Code ///////////////////////////
    /////////////////////////////////////////////////////////////////////////////

    public void comment(char[] ch,int start,int length) throws SAXException {}

    public void endCDATA() throws SAXException { inCData = false; }
    public void endDTD() throws SAXException {}
    public void endEntity(String name) throws SAXException {}
    /**
     * Trailing whitespace before the CDATA section is trimmed, while the section's own leading
     * whitespace is kept.
     */
    public void startCDATA() throws SAXException { inCData = true; trimWhiteOff(); }
    public void startDTD(String name,String publicId,String systemId) throws SAXException {}
    public void startEntity(String name) throws SAXException {}

    /**
     * One factory shared by all instances; each parse makes its own parser.
     */
    protected static final SAXParserFactory parserFactory = XML.newSAXFactory();
    /** Parses the given XML and returns the last top-level object read. */
    public Object parseString(String xmlstring) throws SAXException, IOException {
        return parseSource(new InputSource(new StringReader(xmlstring)));
    }
    /**
     * Validation and external entities are turned off, and this instance receives every callback.
     * A SAXException has its stack trace printed, then is rethrown.
     */
    protected void reallyParseSource(InputSource source)  throws SAXException, IOException {
        XML.gunzip(source);
        XMLReader rdr = null;
        try {
            SAXParser p = parserFactory.newSAXParser();
            rdr = p.getXMLReader();
            rdr.setFeature("http://xml.org/sax/features/validation", false);
            rdr.setFeature("http://xml.org/sax/features/external-general-entities", false);
            rdr.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            rdr.setProperty("http://xml.org/sax/properties/lexical-handler", this);
            rdr.setContentHandler(this);
            rdr.setEntityResolver(this);
            rdr.setErrorHandler(this);
            rdr.setDTDHandler(this);
            rdr.parse(source);
        } catch(ParserConfigurationException ex) {
            throw new IllegalStateException("Problem with XML parser configuration.",ex);
        } catch(SAXException se) {
            (se.getException()==null? se : se.getException()).printStackTrace();
            throw se;
        }
    }
    /** Parses the given source and returns the last top-level object read. */
    public Object parseSource(InputSource source) throws SAXException, IOException {
        reallyParseSource(source);
        return getObject();
    }
    public Object parse(InputStream s) throws SAXException, IOException {
        reallyParseSource(new InputSource(s));
        return getObject();
    }
    public Object parse(Reader r) throws SAXException, IOException {
        reallyParseSource(new InputSource(r));
        return getObject();
    }

    private List<Object> results=null;

    /**
     * Overridable hook called once per finished top-level new object.
     */
    protected void parsedObject(Object object) {
        this.object = object;
        if(results!=null) results.add(object);
    }
    /**
     * Collects every reported object only during this call. The Class argument only types the list
     * and is not checked. multipleObjects must be set separately to read a wrapper of several
     * objects.
     */
    public <T> List<T> parseMultipleSource(InputSource source, Class<T> c) throws SAXException, IOException {
        List<T> lr = (List<T>) (results = new ArrayList<Object>());
        try {
            reallyParseSource(source);
        } finally {
            results = null;
        }
        return lr;
    }
    public <T> List<T> parseMultiple(Reader r, Class<T> c) throws SAXException, IOException {
        return parseMultipleSource(new InputSource(r), c);
    }
    public <T> List<T> parseMultiple(InputStream s, Class<T> c) throws SAXException, IOException {
        return parseMultipleSource(new InputSource(s), c);
    }

    /**
     * Holder for "entry" elements. Its key and value properties are set from child elements, then
     * it is put into the enclosing Map.
     */
    protected static class Entry {
        Object key, value;
        public Entry() {}
        public Object getKey() { return key; }
        public Object getValue() { return value; }
        public void setKey(Object key) { this.key = key; }
        public void setValue(Object value) { this.value = value; }
    }

    /**
     * Registers a source of information to help resolve object references. Resolvers
     * are queried in the order they were added.
     *
     * @param signal A source for references.
     */
    public void addResolver(ReferenceResolver signal) {
        if(resolvers==null || resolvers.length<=resolverCount) {
            ReferenceResolver [] nls = new ReferenceResolver[resolverCount+3];
            if(resolverCount>0) {
                System.arraycopy(resolvers, 0, nls, 0, resolverCount);
            }
            resolvers = nls;
        }
        resolvers[resolverCount++]=signal;
    }
    /**
     * Removes the first identical instance (==) and shifts the later ones down, keeping their
     * query order.
     */
    public void removeResolver(ReferenceResolver resolver) {
        if(resolvers!=null) for(int i=0;i<resolverCount;i++) if(resolvers[i]==resolver) {
            if(--resolverCount != i) System.arraycopy( resolvers, i+1, resolvers, i, resolverCount-i);
            resolvers[resolverCount] = null;
            return;
        }
    }
    /**
     * Trims the array to exactly resolverCount and returns the field itself; the next addResolver
     * grows it again.
     */
    public ReferenceResolver [] getResolvers() {
        if(resolvers==null) {
            resolvers = new ReferenceResolver[0];
        } else if(resolvers.length!=resolverCount) {
            ReferenceResolver [] nls = new ReferenceResolver[resolverCount];
            System.arraycopy(resolvers, 0, nls, 0, resolverCount);
            resolvers = nls;
        }
        return resolvers;
    }
    private XMLImports imports = XMLImports.defaultImports();
    public void addPackage(Package p) {
        // The shared default imports are never modified; the first addPackage replaces them with
        // this instance's own imports.
        if(this.imports ==XMLImports.defaultImports()) this.imports = new XMLImports();
        this.imports.addPackage(p);
    }
}
