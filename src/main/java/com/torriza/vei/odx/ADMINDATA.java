/*
 * JAXB binding for the ADMIN-DATA element: an optional language plus optional company document
 * info and revision lists. It uses field access, and the children are written in propOrder
 * sequence.
 */
package com.torriza.vei.odx;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.adapters.CollapsedStringAdapter;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ADMIN-DATA", propOrder = {
    "language",
    "companydocinfos",
    "docrevisions"
})
public class ADMINDATA {

    // CollapsedStringAdapter trims the text and collapses inner whitespace runs to single spaces,
    // so " en  US " unmarshals as "en US".
    @XmlElement(name = "LANGUAGE")
    @XmlJavaTypeAdapter(CollapsedStringAdapter.class)
    protected String language;
    @XmlElement(name = "COMPANY-DOC-INFOS")
    protected COMPANYDOCINFOS companydocinfos;
    @XmlElement(name = "DOC-REVISIONS")
    protected DOCREVISIONS docrevisions;

    public String getLANGUAGE() {
        return language;
    }

    public void setLANGUAGE(String value) {
        this.language = value;
    }

    public COMPANYDOCINFOS getCOMPANYDOCINFOS() {
        return companydocinfos;
    }

    public void setCOMPANYDOCINFOS(COMPANYDOCINFOS value) {
        this.companydocinfos = value;
    }

    public DOCREVISIONS getDOCREVISIONS() {
        return docrevisions;
    }

    public void setDOCREVISIONS(DOCREVISIONS value) {
        this.docrevisions = value;
    }
}
