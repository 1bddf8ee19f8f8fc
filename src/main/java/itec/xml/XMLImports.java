/*
 * Resolves element names to classes by trying each imported package in order. Every instance
 * starts with the packages of the shared DEFAULT, and addPackage appends new ones, so java.lang
 * and java.util always come first in the search.
 */
package itec.xml;

import java.util.ArrayList;
import java.util.List;

/**
 * The packages in which an unqualified element name is looked up as a class, in the order they
 * were added.
 */
public class XMLImports {
    private static final XMLImports DEFAULT = new XMLImports();
    static {
        DEFAULT.packages.add("java.lang");
        DEFAULT.packages.add("java.util");
    }

    private final List<String> packages = new ArrayList<String>();

    /** The shared imports: java.lang and java.util. */
    public static XMLImports defaultImports() {
        return DEFAULT;
    }

    /** New imports that start with the default packages. */
    public XMLImports() {
        // While DEFAULT itself is being built, the field is still null, so it starts empty and the
        // static block then adds its two packages.
        if (DEFAULT != null) {
            packages.addAll(DEFAULT.packages);
        }
    }

    public void addPackage(Package p) {
        // A package that is already listed is skipped, so it keeps the place in the search order
        // where it was first added.
        if (!packages.contains(p.getName())) {
            packages.add(p.getName());
        }
    }

    /**
     * @return the class named tag in the first package that has one, or null.
     */
    public Class classForTag(String tag) {
        for (String pkg : packages) {
            try {
                // The first package that has the class wins: "ArrayList" fails in java.lang and is
                // then found as java.util.ArrayList.
                return Class.forName(pkg + "." + tag);
            } catch (ClassNotFoundException e) {
                // try the next package
            }
        }
        return null;
    }
}
