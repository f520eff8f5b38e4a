package com.caltarix.cascade.linking.util;

import java.util.ArrayList;

/**
 * One publication of a linking rules file: its code, the citation style it is
 * cited in, its document type, the name it links under and the abbreviations
 * it appears as in the text.
 */
public class PublicationObject {

  private String pubcode = null;
  private String citeStyle = null;
  private String documentType = null;
  private String linkname = null;
  private ArrayList abbreviations = new ArrayList();

  public PublicationObject() {
  }

  public String getPubcode() {
    return pubcode;
  }

  public void setPubcode(String pubcode) {
    this.pubcode = pubcode;
  }

  public String getCiteStyle() {
    return citeStyle;
  }

  public void setCiteStyle(String citeStyle) {
    this.citeStyle = citeStyle;
  }

  public void setDocumentType(String documentType) {
    this.documentType = documentType;
  }

  public String getLinkname() {
    return linkname;
  }

  public void setLinkname(String linkname) {
    this.linkname = linkname;
  }

  /**
   * Returns the abbreviations in the order they were added; never null.
   * @return ArrayList of String
   */
  public ArrayList getAbbreviations() {
    return abbreviations;
  }

  public void addAbbreviation(String abbreviation) {
    abbreviations.add(abbreviation);
  }
}
