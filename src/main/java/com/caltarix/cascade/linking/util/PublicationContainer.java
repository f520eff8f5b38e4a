package com.caltarix.cascade.linking.util;

import java.util.ArrayList;

/**
 * The publications of a linking rules file, in the order they were added,
 * looked up by abbreviation or by citation style.
 */
public class PublicationContainer {

  private ArrayList publications = new ArrayList();

  public PublicationContainer() {
  }

  public void addPublication(PublicationObject publication) {
    publications.add(publication);
  }

  /**
   * Returns the publications that have exactly this abbreviation; the list is
   * empty, never null, when none has.
   * @param abbreviation String
   * @return ArrayList of PublicationObject
   */
  public ArrayList getPublicationsByAbbreviation(String abbreviation) {
    ArrayList result = new ArrayList();
    for (int i = 0; i < publications.size(); i++) {
      PublicationObject pub = (PublicationObject) publications.get(i);
      if (pub.getAbbreviations().contains(abbreviation)) {
        result.add(pub);
      }
    }
    return result;
  }

  /**
   * Returns the publications whose citation style is the given style name.
   * @param citeStyle String
   * @return ArrayList of PublicationObject
   */
  public ArrayList getPublicationsByCiteStyle(String citeStyle) {
    ArrayList result = new ArrayList();
    for (int i = 0; i < publications.size(); i++) {
      PublicationObject pub = (PublicationObject) publications.get(i);
      if (citeStyle != null && citeStyle.equals(pub.getCiteStyle())) {
        result.add(pub);
      }
    }
    return result;
  }
}
