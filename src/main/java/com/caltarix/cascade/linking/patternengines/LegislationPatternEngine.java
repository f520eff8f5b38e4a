package com.caltarix.cascade.linking.patternengines;

import com.caltarix.cascade.linking.util.BeginAndEndCharactersObject;
import com.caltarix.cascade.linking.util.CiteStyleObject;
import com.caltarix.cascade.linking.util.DocumentCite;
import com.caltarix.cascade.linking.util.LinkCandidatesBuffer;
import com.caltarix.cascade.linking.util.PublicationContainer;
import com.caltarix.cascade.linking.util.PublicationObject;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.FactoryConfigurationError;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.XMLFilterImpl;

/**
 * Finds legislation cites in two passes. Title cites are cut out using the begin and end
 * characters of registered abbreviations. Article cites are matched by the cite-style regexes.
 * Both caches keep cites from earlier records, so an article cite can take its title from a
 * previous fragment.
 */
public class LegislationPatternEngine implements CascadePatternEngineInterface {

  private PublicationContainer publications = new PublicationContainer();
  private PublicationContainer allValidTitles = new PublicationContainer();
  private ArrayList citeStyles = new ArrayList();
  private LinkCandidatesBuffer legislationTitlesCache;
  private LinkCandidatesBuffer articleCiteCache;
  private HashMap beginAndEndCharacters = null;
  private LinkCandidatesBuffer linkCandidatesBuffer = new LinkCandidatesBuffer();
  private String groupName = null;
  private long recordnumber = 0L;
  
  public static final String RULES_FILE = "rulesFile";
  public static final String PUB_ONLY_CITE_STYLE = "pub";
  public static final String ARTICLE_NO_PREFIX = "-No.";
  public static final String ARTICLE_NO_SUFFIX = "Art.";
  

  public LinkCandidatesBuffer findCandidates(StringBuffer xmlFragment) {

    // The record number advances on every call, even for a null or empty fragment, and it tags
    // every cite found in this call.
    recordnumber++;

    if (!(xmlFragment == null) && xmlFragment.length() > 0) {
      // Titles must be found before articles, because an article cite takes its title from
      // legislationTitlesCache while its own match is processed.
      findTitles(xmlFragment);
      findArticles(xmlFragment);
    }

    // The caches still hold cites of earlier records, so only this record's cites are returned. An
    // empty result throws NoCandidatesFoundException instead of returning an empty buffer.
    LinkCandidatesBuffer buff = getTitlesAndArticlesForThisRecordNumber(recordnumber);
    if (buff.size() <= 0) {
      throw new NoCandidatesFoundException("No link candidates found in record number: " + recordnumber);
    }

    return buff;
  }

  /**
   * Clears out all candidates from the cache by
   * stashing the last entry from each "cache";
   * after they have been emptied, the saved
   * entries are returned to the caches.
   */
  public void clearCache() {
    // Keeping the newest entry lets an article cite in the next record still find a preceding
    // title, with a distance of 1 or more.
    DocumentCite temp = (DocumentCite)legislationTitlesCache.getLastEntry();
    legislationTitlesCache.clear();
    if (temp != null) {
      legislationTitlesCache.addLinkCandidate(temp);
    }

    temp = (DocumentCite)articleCiteCache.getLastEntry();
    articleCiteCache.clear();
    if (temp != null) {
      articleCiteCache.addLinkCandidate(temp);
    }
  }


  /**
   * A missing rules file throws FileNotFoundException; other errors reading or parsing it are
   * rethrown as IncompleteConfigException. A missing publication attribute throws
   * IllegalArgumentException, which is not caught here and leaves this method.
   */
  public void initialize(Properties config)
      throws NoSuchFieldException, NumberFormatException,
    IllegalArgumentException, FileNotFoundException, IncompleteConfigException {

    String rulesFileURI = config.getProperty(RULES_FILE);
    // The caches are created here rather than at the field, so findCandidates and clearCache need
    // initialize to have run first.
    legislationTitlesCache = new LinkCandidatesBuffer();
    articleCiteCache = new LinkCandidatesBuffer();


    BufferedReader rulesReader = null;
    try {
      rulesReader = new BufferedReader(new InputStreamReader(new FileInputStream(rulesFileURI), "UTF-8"));
      InputSource inputSource = new InputSource(rulesReader);
      SAXParserFactory factory = SAXParserFactory.newInstance();

      factory.setNamespaceAware(true);
      // Do not resolve external entities in the rules file
      factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
      factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
      XMLReader reader = factory.newSAXParser().getXMLReader();

      // The parser writes publications, valid titles and cite styles straight into this engine's
      // fields as their elements close.
      LegislationRulesParser linkingRulesParser = new LegislationRulesParser(this, reader);
      linkingRulesParser.parse(inputSource);

    } // end try
    catch (FileNotFoundException e) {
      throw e;
    }
    catch (IOException e) {
      throw new IncompleteConfigException(e.getMessage(), e);
    }
    catch (FactoryConfigurationError factoryConfigurationError) {
      throw new IncompleteConfigException(factoryConfigurationError.getMessage(), factoryConfigurationError);
    }
    catch (SAXException e) {
      throw new IncompleteConfigException(e.getMessage(), e);
    }
    catch (ParserConfigurationException e) {
      throw new IncompleteConfigException(e.getMessage(), e);
    }
    finally {
      if (rulesReader != null) {
        try {
          rulesReader.close();
        }
        catch (IOException e) {
          e.printStackTrace();
        }
      }
    }
  }

  /**
   * Registers a "pub"-style publication as a valid title. Each abbreviation is indexed by its
   * first character, which maps to the set of last characters seen with that first character.
   * Example: "XAY" and "XBZ" give X -> {Y, Z}.
   */
  private void addValidTitle(PublicationObject legislationTitle) {
    allValidTitles.addPublication(legislationTitle);

    if (beginAndEndCharacters == null) {
      // Create a new HashMap
      beginAndEndCharacters = new HashMap();
    }

    ArrayList abbreviations = legislationTitle.getAbbreviations();

    for (int i = 0; i < abbreviations.size(); i++) {
      // An empty abbreviation throws ArrayIndexOutOfBoundsException here, outside the try blocks.
      char[] abbreviation = ((String) abbreviations.get(i)).toCharArray();
      Character beginChar = new Character(abbreviation[0]);
      Character endChar = new Character(abbreviation[abbreviation.length - 1]);

      BeginAndEndCharactersObject beginAndEnd = null;

      try {
        beginAndEnd = (BeginAndEndCharactersObject) beginAndEndCharacters.get(beginChar);

        if (beginAndEnd == null) {
          // Create a new BeginAndEndCharactersObject
          beginAndEnd = new BeginAndEndCharactersObject(beginChar);

          // Add the end character
          beginAndEnd.endCharacters.put(endChar, endChar);
        }
        else {
          // check to see if the endChar already exists - if not, add it
          try {
            String ec = (String) beginAndEnd.endCharacters.get(endChar);
            if (ec == null) {
              // add the end character
              beginAndEnd.endCharacters.put(endChar, endChar);

            }
          }
          catch (Exception e) {
            // add the end character
            beginAndEnd.endCharacters.put(endChar, endChar);
          }
        }

        // add the begin/end character to the HashMap
        beginAndEndCharacters.put(beginAndEnd.getBeginCharacter(), beginAndEnd);

      }
      catch (Exception e) {
        // Create a new BeginAndEndCharactersObject
        beginAndEnd = new BeginAndEndCharactersObject(beginChar);

        // Add the end character
        beginAndEnd.endCharacters.put(endChar, endChar);

        // add the begin/end character to the HashMap
        beginAndEndCharacters.put(beginAndEnd.getBeginCharacter(), beginAndEnd);
      }
    }
  }

  /**
   * Each position holding a known begin character is paired with every later position holding one
   * of its end characters, and each pair gives a candidate substring. Only exact registered
   * abbreviations become cites. End characters are shared by all abbreviations with the same first
   * character, so many candidates are rejected, and a fragment of length n can cost up to n*n/2
   * lookups.
   */
  private void findTitles(StringBuffer xmlFragment) {
    int head1 = 0;
    int head2 = 0;

    // Iterate through all of the characters in the source string
    for (head1 = 0; head1 < xmlFragment.length(); head1++) {
      Character startCandidate = new Character(xmlFragment.charAt(head1));
      BeginAndEndCharactersObject becObject = null;
      if (!(beginAndEndCharacters == null)) {
        becObject = (BeginAndEndCharactersObject) beginAndEndCharacters.get(startCandidate);
      }

      // if found, find the end character
      if (!(becObject == null)) {

        // The start index is the next character after the
        // start character's index in the source string
        for (head2 = head1 + 1; head2 < xmlFragment.length(); head2++) {
          // Find the end character
          Character endCandidate = new Character(xmlFragment.charAt(head2));

          Character endChar = (Character) becObject.endCharacters.get(endCandidate);

          // if found, substring from the start character to the
          // end character
          // inclusively
          if (!(endChar == null)) {
            // Both ends are inclusive: a begin at 4 and an end at 6 give substring(4, 7), a length
            // of 3, which matches setLength below.
            String candidateTitle = xmlFragment.substring(head1, head2 + 1);

            if (isCandidateTitleValid(candidateTitle)) {
              DocumentCite docCite = new DocumentCite();

              docCite.setCitestyle(PUB_ONLY_CITE_STYLE);
              docCite.setCreator(getClass().getName());
              docCite.setRecordnumber(recordnumber);
              docCite.setOffset(head1);

              // FIXME: we need to handle the case where there is more than
              // one publication (i.e., collision)
              ArrayList pubs = allValidTitles.getPublicationsByAbbreviation(candidateTitle);
              if (pubs.size() > 1) {
                // collisions are not handled yet; the first publication is used
              }
              // isCandidateTitleValid has just confirmed at least one publication, so get(0)
              // cannot fail. When there are several, the first is taken.
              PublicationObject pub = (PublicationObject) pubs.get(0);
              // Only the link name is copied, and this cite's title is what later article cites
              // receive.
              docCite.setDoccite(pub.getLinkname());
              docCite.setTitle(pub.getLinkname());

              docCite.setLength(head2 - head1 + 1);

              // Set the current timestamp
              docCite.setTimestamp(new Date().toString());

              legislationTitlesCache.addLinkCandidate(docCite);
            }
          }

        }
      } // end if
    }

    // Cleanup the cannonical list caches after each loop has been
    // created
    // The buffer has to be cleaned when in a new xmlFragment has been
    // pushed in.
    legislationTitlesCache.cleanupConflictingEntries();

  }

  /**
   * Determine if there is a valid title for the 'candidateTitle' by looking 
   * in the list of valid titles (i.e., abbreviations)
   *  
   * @param candidateTitle
   * @return true if at least one valid title matches the candidate
   */
  private boolean isCandidateTitleValid(String candidateTitle) {
    ArrayList matchingTitles = allValidTitles.getPublicationsByAbbreviation(candidateTitle);
    if (matchingTitles != null && matchingTitles.size() > 0) {
      return true;  
    }
    
    return false;
  
  }

  /**
   * Every match of every cite style becomes an article cite, whether or not a title is found for
   * it. Capturing group j+1 is described by getGroupName(j), since group 0 is the whole match;
   * "no" groups are ignored.
   */
  private void findArticles(StringBuffer xmlFragment) {

    CiteStyleObject currentCiteStyle = null;
    DocumentCite docCite = null;
    ArrayList pubsForCurrentCite = null;
    PublicationObject pub = null;

    for (int i = 0; i < citeStyles.size(); i++) {
      currentCiteStyle = (CiteStyleObject) citeStyles.get(i);

      Pattern p = currentCiteStyle.getCiteStylePattern();

      Matcher m = p.matcher(xmlFragment);

      int startIndex = 0;

      // An empty match that ends the fragment leaves startIndex past its end, where find would throw.
      while (startIndex <= xmlFragment.length() && m.find(startIndex)) {

        docCite = new DocumentCite();

        docCite.setCitestyle(currentCiteStyle.getCiteStyleName());
        docCite.setCreator(getClass().getName());
        docCite.setRecordnumber(recordnumber);
        docCite.setOffset(m.start());
        docCite.setLength(m.group().length());
        docCite.setTimestamp(new Date().toString());

        // Get the group names
        for (int j = 0; j < m.groupCount(); j++) {
          groupName = currentCiteStyle.getGroupName(j);

          if (!groupName.equals("no")) {
            if (groupName.equals("digits")) {
              docCite.setArticleNo(m.group(j + 1));
            }
            else if (groupName.equals("dashnum")) {
              // We don't set this value but rather create
              // some type of reference code for the doccite - or
              // an entry in the notes??
              // We first need to determine more details on how
              // this is used in practice. example:
              // BCA-No.26Art.1
              // BCA-No.24Art.1
              // BCA-No.26Art.1 (a)
              // BCA-No.26Art.2
              // BCA-No.26Art.3 (b)
              // BCA-No.26Art.4
              // BCA-No.26Art.4_References.1
              // BCA-No.26Art.4_References.2
              // BCA-No.26Art.4_References.3

            }
            else if (groupName.equals("pub")) {
              // FIXME: The linkname is set from the value
              // found in the document. However, if the "title/abbreviation"
              // matches multiple entries in the publications object,
              // the one chosen will be arbitrary. The publication code
              // will also be arbitrary (i.e., from the first publication).
              // For the aforementioned reasons, this area could include
              // some interesting problems.
              pubsForCurrentCite = publications.getPublicationsByAbbreviation(m.group(j + 1));

              if (pubsForCurrentCite.size() > 1) {
                // collisions are not handled yet
              }

              // We will need to re-visit this below as this could, ultimately,
              // be altered
              prefixAppropriateTitleToArticleCite(docCite);

            }
          }

          // Set the doccite value from the title and the article number
          docCite.setDoccite(docCite.getTitle() + ARTICLE_NO_PREFIX + docCite.getArticleNo() + ARTICLE_NO_SUFFIX);
        }

        // ADD THIS LINK CANDIDATE TO THE CANONICAL ARTICLE CACHE
        // we will clean up the cache after we know that all the
        // possible
        // candidates (i.e., articles/titles) have been created.
        articleCiteCache.addLinkCandidate(docCite);

        // Move to the next match
        startIndex = (m.end() > m.start()) ? m.end() : m.end() + 1;
      }
    }

  }

  /**
   * Copies the publication code, publication name and title of the most
   * recent title cite that precedes the article cite onto the article cite.
   * 
   * @param articleCite
   */
  private void prefixAppropriateTitleToArticleCite(DocumentCite articleCite) {

    // Find the most recent title - make sure that it occurs before the article
    // cite
    int i = legislationTitlesCache.size() - 1;
    // Walks back from the newest cache entry, so the cache is assumed to hold cites in the order
    // they were added.
    boolean titleFound = false;

    // Only walk backwards until we find a title or we are out of items in the
    // cache
    while (i > -1 && !titleFound) {
      DocumentCite dc = (DocumentCite) legislationTitlesCache.get(i);

      if (dc.getRecordnumber() <= recordnumber) {
        // The end offset (offset + length) is exclusive and the test is strict. A title at offset
        // 10 with length 3 ends at 13, so it is taken for an article at 14 but not at 13. Any
        // title from an earlier record qualifies regardless of offset. The distance is 0 within
        // the same record and 2 for a title two records back.
        if ((dc.getOffset() + dc.getLength() < articleCite.getOffset() || dc.getRecordnumber() < articleCite.getRecordnumber())) {
          titleFound = true;
          articleCite.setPubcode(dc.getPubcode());
          articleCite.setPubname(dc.getPubname());
          articleCite.setTitle(dc.getTitle());
          // Set the distance from the title
          articleCite.setDistanceFromTitle(recordnumber - dc.getRecordnumber());
        }
      }
      // Decrement
      i--;
    }
  }

  



  /**
   * Titles are added before articles, each in cache order, and only entries stamped with
   * currentRecordNbr are included.
   */
  private LinkCandidatesBuffer getTitlesAndArticlesForThisRecordNumber(long currentRecordNbr) {
    LinkCandidatesBuffer links = new LinkCandidatesBuffer();

    // Add all of the legislation titles associated to this link candidate buffer
    for (int i = 0; i < legislationTitlesCache.size(); i++) {
      DocumentCite dc = (DocumentCite) legislationTitlesCache.get(i);
      if (currentRecordNbr == dc.getRecordnumber()) {
        links.addLinkCandidate(dc);  
      }
    }
    
    // Add all of the article cites associated to this link candidate buffer
    for (int i = 0; i < articleCiteCache.size(); i++) {
      DocumentCite dc = (DocumentCite) articleCiteCache.get(i);
      if (currentRecordNbr == dc.getRecordnumber()) {
        links.addLinkCandidate(dc);  
      }
    }
    

    return links;
  }

  /**
   * SAX filter that reads the rules file into the engine. A cite style copies engine.publications
   * when its element closes, so it sees only non-"pub" publications declared before it in the
   * file.
   */
  public static class LegislationRulesParser extends XMLFilterImpl {

    protected static final String PUBLICATIONS_ELEMENT = "publication";
    protected static final String LINK_NAME_ELEMENT = "link.name";
    protected static final String ABBREVIATION_ELEMENT = "abbreviation";
    protected static final String PUBLICATION_CODE_ATTR = "publication.code";
    protected static final String CITATION_STYLE_ATTR = "citation.style";
    protected static final String DOCUMENT_TYPE_ATTR = "document.type";
    protected static final String CITE_STYLE_ELEMENT = "cite.style";
    protected static final String STYLE_NAME_ELEMENT = "style.name";
    protected static final String STYLE_PREFIX_PATTERN_ELEMENT = "style.prefix.pattern";
    protected static final String STYLE_SUFFIX_PATTERN_ELEMENT = "style.suffix.pattern";

    protected String currentElement = "";
    protected boolean inPublication = false;
    protected PublicationObject publication = null;
    protected int publicationCounter = 0;
    protected boolean inCiteStyle = false;
    protected int citeStyleCounter = 0;
    private CiteStyleObject citeStyleObject = null;
    private StringBuffer characterBuffer = new StringBuffer();

    /**
     * The dots are unescaped, so they match any character; matches() still requires the whole
     * element name to match.
     */
    private final Pattern ELEMENT_LIST_PATTERN = Pattern.compile("link.name|abbreviation|" + "style.name|style.prefix.pattern|style.suffix.pattern");

    private final LegislationPatternEngine engine;

    public LegislationRulesParser(LegislationPatternEngine processor, XMLReader parent) throws SAXException {
      super(parent);
      engine = processor;
    }

    // Override the startElement method
    public void startElement(String namespaceURI, String localName, String qualifiedName, Attributes atts) throws IllegalArgumentException {

      // Children are recognised by local name, but publication and cite.style are compared by
      // qualified name, so those two must be written without a prefix.
      currentElement = localName;

      if (qualifiedName.equals(PUBLICATIONS_ELEMENT)) {
        String attValue = "";
        publication = new PublicationObject();
        inPublication = true;
        publicationCounter++;

        // Add the publication attributes
        attValue = atts.getValue(PUBLICATION_CODE_ATTR);

        // Blank values are accepted; only a missing attribute is rejected
        if (!(attValue == null)) {
          publication.setPubcode(attValue);
        }
        else {
          // IllegalArgumentException is unchecked, so it stops parsing and is not among the
          // exceptions initialize catches.
          throw new IllegalArgumentException("Missing value for " + PUBLICATION_CODE_ATTR + " for publication entry number " + publicationCounter);
        }

        attValue = atts.getValue(CITATION_STYLE_ATTR);

        if (!(attValue == null)) {
          publication.setCiteStyle(attValue);
        }
        else {
          throw new IllegalArgumentException("Missing value for " + CITATION_STYLE_ATTR + " for publication entry number " + publicationCounter);
        }

        attValue = atts.getValue(DOCUMENT_TYPE_ATTR);

        if (!(attValue == null)) {
          publication.setDocumentType(attValue);
        }
        else {
          throw new IllegalArgumentException("Missing value for " + DOCUMENT_TYPE_ATTR + " for publication entry number " + publicationCounter);
        }

      }

      if (qualifiedName.equals(CITE_STYLE_ELEMENT)) {
        citeStyleObject = new CiteStyleObject();
        inCiteStyle = true;
      }
    }

    // Override the characters method
    public void characters(char[] ch, int start, int length) throws SAXException {

      // if the current element is one whose text is collected
      if (ELEMENT_LIST_PATTERN.matcher(currentElement).matches()) {
        // Append the characters to the character buffer
        String chars = String.valueOf(ch, start, length);
        // Whitespace-only chunks are dropped, so indentation between elements never reaches the
        // buffer. Text accumulates until an endElement reads it.
        if (chars.trim().length() != 0) {
          characterBuffer.append(chars);
        }
      }

    }

    // Override the endElement method
    public void endElement(String namespaceURI, String localName, String qualifiedName) throws SAXException {
      // A publication is registered when it closes, after its link.name and abbreviation children
      // have been read. A citation.style of "pub", in any case, makes it a valid title; anything
      // else makes it a publication for cite styles.
      if (qualifiedName.equals(PUBLICATIONS_ELEMENT)) {
        // If the publication is for a "title/abbreviation" cite style,
        // add it to our list of validTitles (allValidTitles)
        if (publication.getCiteStyle().equalsIgnoreCase(PUB_ONLY_CITE_STYLE)) {
          
          engine.addValidTitle(publication); // Register as a valid title IF the cite style is PUB
        }
        else {
          engine.publications.addPublication(publication);
        }
        
        inPublication = false;
      }

      // Do the following only if we are inside of a "publication" element
      if (inPublication) {
        if (localName.equals(LINK_NAME_ELEMENT)) {
          // Get the text from the character buffer
          publication.setLinkname(getCharBufferText(true));
        }

        if (localName.equals(ABBREVIATION_ELEMENT)) {
          // Get the text from the character buffer
          publication.addAbbreviation(getCharBufferText(true));
        }
      }

      if (qualifiedName.equals(CITE_STYLE_ELEMENT)) {

        // Create the pattern. When we have the complete
        // expression, i.e., after we have compiled the pattern
        // we'll add the citestyle object to the array
        // The content referenced by the citeStylePattern will
        // be the end of the matching string for the prefix
        // and the beginning of the matching string for the
        // suffix

        // Add the pubs, consistent with the appropriate
        // abbreviations, to the citestyle object
        citeStyleObject.addPublications(engine.publications);

        // Build the cite style pattern
        citeStyleObject.getCiteStylePattern();

        // Only keep cite styles that have publications
        if (citeStyleObject.getCiteStylePublications().size() > 0) {
          // A cite style with no matching publications is dropped, so endDocument can still fail
          // even when cite.style elements exist.
          engine.citeStyles.add(citeStyleObject);
        }

        inCiteStyle = false;
      }

      if (inCiteStyle) {
        if (localName.equals(STYLE_NAME_ELEMENT)) {
          // Set the citation style name
          citeStyleObject.setCiteStyleName(getCharBufferText(true));
        }

        // Prefix and suffix are regex text, so they are not trimmed and surrounding spaces stay
        // part of the pattern.
        if (localName.equals(STYLE_PREFIX_PATTERN_ELEMENT)) {
          citeStyleObject.setCiteStylePrefix(getCharBufferText(false));
        }
        if (localName.equals(STYLE_SUFFIX_PATTERN_ELEMENT)) {
          citeStyleObject.setCiteStyleSuffix(getCharBufferText(false));
        }

      }
    }

    /**
     * Requires at least one kept cite style. initialize rethrows the SAXException as
     * IncompleteConfigException, so an invalid file fails initialize.
     */
    public void endDocument() throws SAXException {
      // Validate the publications
      if (engine.citeStyles == null || engine.citeStyles.isEmpty() || engine.publications == null) {
        throw new SAXException("Invalid publication rules file");

      }
    }

    /**
     * Reading clears the buffer, so the next element's text starts empty.
     */
    protected String getCharBufferText(boolean performTrim) {
      String charBufferString = "";
      charBufferString = (performTrim) ? characterBuffer.toString().trim() : characterBuffer.toString();

      characterBuffer.setLength(0);

      return charBufferString;
    }
  }

}
