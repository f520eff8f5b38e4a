package com.caltarix.cascade.linking.util;

import java.util.ArrayList;
import java.util.StringTokenizer;
import java.util.regex.Pattern;

/**
 * This class represents the citation style definition.
 */
public class CiteStyleObject {

  protected String patternString = null;
  protected Pattern pattern = null;
  protected String citeStyleName = null;
  private String citeStylePrefix = null;
  private String citeStyleSuffix = null;
  protected ArrayList citeStylePublications = null;
  // While a cite style will be explicitly be provided from the sample citations,
  // it's possible for a relationship to exist between cite styles. These group
  // names track this relationship.
  protected ArrayList groupNames = null;

  /**
   * Both lists are created up front so that setCiteStyleName and addPublications never meet a null
   * list.
   */
  public CiteStyleObject() {
    groupNames = new ArrayList();

    citeStylePublications = new ArrayList();
  }

  /**
   * Accessor for the group names to support citation styles that may be
   * a subtype of another style.
   *
   * @return String 
   * @param position int 
   */
  public String getGroupName(int position) {
    // Position 0 is the first dot-separated part of the style name. A position past the number of
    // parts throws IndexOutOfBoundsException.
    return (String) groupNames.get(position);
  }

  /**
   * Return the name associated with this cite style.
   * @return String
   */
  public String getCiteStyleName() {
    return citeStyleName;
  }

  /**
   * Return a compiled pattern representing this citestyle.
   */
  public Pattern getCiteStylePattern() {
    // The pattern is compiled lazily and cached. setCiteStyleName and addPublications clear the
    // cache, so the next call rebuilds it.
    if (null == pattern) {
      buildAndCompilePattern();
      return pattern;
    }
    else {
      return pattern;
    }
  }

  /**
   * This method creates the regex pattern using the values stored for this
   * object's <code>citeStylePublications</code> member variable and pre/suffix strings.
   *
   */
  private void buildAndCompilePattern() {
    // Example: prefix P, suffix S and abbreviations "A" and "B. C." give "P(A|B. C.)S".
    String pubPattern = "";

    for (int i = 0; i < getCiteStylePublications().size(); i++) {
      PublicationObject pub = (PublicationObject) getCiteStylePublications().get(i);

      for (int j = 0; j < pub.getAbbreviations().size(); j++) {
        if (pubPattern.length() > 0) {
          pubPattern = pubPattern + "|";
        }
        // Abbreviations are joined without escaping, so any regex metacharacter in them keeps its
        // regex meaning. With no abbreviations the group is "()", which matches the empty string.
        pubPattern = pubPattern + (String) pub.getAbbreviations().get(j);
      } // end, inner-loop, get all of the abbreviations for this publication
    }  // end, outer-loop, get all of the publications


    patternString = citeStylePrefix +
                    "("+pubPattern+")"+
                    citeStyleSuffix;

    // An invalid prefix, suffix or abbreviation makes Pattern.compile throw PatternSyntaxException
    // here.
    pattern = Pattern.compile(patternString);
  }

  /**
   * Returns the Pattern fragment used to denote cite prefixes.
   * @return String
   */
  public String getCiteStylePrefix() {
    return citeStylePrefix;
  }

  /**
   * Returns the Pattern fragment used to denote cite suffixes.
   * @return String
   */
  public String getCiteStyleSuffix() {
    return citeStyleSuffix;
  }

  /**
   * Returns the ArrayList of PublicationObjects associated with this cite style.
   * @return ArrayList
   */
  public ArrayList getCiteStylePublications() {
    return citeStylePublications;
  }

  /**
   * Adds specific PublicationObjects to this cite style object.
   * @param pubs PublicationContainer
   */
  public void addPublications(PublicationContainer pubs) {
    pattern = null;
    patternString = null;

    // Publications are looked up by the full style name, so the name must already be set. Each
    // call appends, so calling twice adds the same publications twice.
    ArrayList list = pubs.getPublicationsByCiteStyle(this.citeStyleName);
    if (list != null) {
      citeStylePublications.addAll(list);
    }
  }

  /**
   * This method sets the cite style name, which consists of 'dot'-delimited
   * elements for specifying the level of the style name.
   *
   * @param citeStyleName String
   */
  public void setCiteStyleName(String citeStyleName) {
    pattern = null;
    patternString = null;
    // The publications are cleared here, so addPublications has to be called after the name is
    // set.
    citeStylePublications.clear();  // reset the values
    this.citeStyleName = citeStyleName;

    String str = null;
    groupNames.clear();

    // Example: "a.b.c" gives group names [a, b, c]. StringTokenizer skips empty parts between
    // consecutive dots, and a null name throws NullPointerException.
    StringTokenizer tokenizer = new StringTokenizer(citeStyleName, ".");
    int TokenCounter = tokenizer.countTokens();
    for (int i = 0; i < TokenCounter; i++) {
      str = tokenizer.nextToken();
      setGroupName(i, str);
    }
  }

  /**
   * This method sets this object's group name values.
   *
   * @param position int
   * @param value String
   */
  protected void setGroupName(int position, String value) {
    if (null == groupNames) {
      groupNames = new ArrayList();
    }
    // After the clear in setCiteStyleName, positions arrive as 0, 1, 2 in order, so this insert
    // always appends.
    groupNames.add(position, value);
  }

  public void setCiteStylePrefix(String prefix) {
    citeStylePrefix = prefix;
  }

  public void setCiteStyleSuffix(String suffix) {
    citeStyleSuffix = suffix;
  }
} // end, CiteStyleObject
