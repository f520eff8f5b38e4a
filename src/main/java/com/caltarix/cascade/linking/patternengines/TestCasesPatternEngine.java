package com.caltarix.cascade.linking.patternengines;

import com.caltarix.cascade.linking.util.CiteStyleObject;
import com.caltarix.cascade.linking.util.DocumentCite;
import com.caltarix.cascade.linking.util.LinkCandidatesBuffer;
import com.caltarix.cascade.linking.util.LinkingRulesParser;
import com.caltarix.cascade.linking.util.PublicationContainer;
import com.caltarix.cascade.linking.util.PublicationObject;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Date;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.FactoryConfigurationError;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

/**
 * Matches the cite-style regexes against one fragment and returns the matches directly. Every call
 * advances recordNumber and stamps it on each cite. Nothing is kept between calls, so clearCache
 * has nothing to do.
 */
public class TestCasesPatternEngine implements CascadePatternEngineInterface {

  public static final String RULES_FILE = "rulesFile";

  private PublicationContainer publications = null;
  private ArrayList citeStyles = null;
  String groupName = null;
  int recordNumber = 0;

  public LinkCandidatesBuffer findCandidates(StringBuffer xmlFragment) throws NoCandidatesFoundException {
    
    recordNumber++;
    
    LinkCandidatesBuffer linkCandidatesBuffer = new LinkCandidatesBuffer();

    CiteStyleObject currentCiteStyle = null;
    DocumentCite docCite = null;
    ArrayList pubsForCurrentCite = null;
    PublicationObject pub = null;

    // citeStyles and publications stay null until initialize parses the rules file. A call before
    // that, or after a failed parse, throws NullPointerException here.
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
        docCite.setOffset(m.start());
        // Here the doccite is the raw matched text, unlike the title-based doccite built by
        // LegislationPatternEngine.
        docCite.setDoccite(m.group());
        docCite.setLength(m.group().length());
        docCite.setTimestamp(new Date().toString());
        docCite.setRecordnumber(recordNumber);

        // Group j+1 is described by getGroupName(j). Group names other than "vol", "page" and
        // "pub" are ignored.
        for (int j = 0; j < m.groupCount(); j++) {
          groupName = currentCiteStyle.getGroupName(j);

          if (groupName.equals("vol")) {
            docCite.setVolume(m.group(j + 1));
          }
          else if (groupName.equals("page")) {
            docCite.setPage(m.group(j + 1));
          }
          else if (groupName.equals("pub")) {
            // If the pub name is used, there could be an issue
            // with more than one publication meeting the same
            // matching criteria. It seems to me that the above
            // method for retrieving publications would have to
            // be called to handle the case where there were many
            // possibilities. In this case, we will just go with
            // the first in the list.
            pubsForCurrentCite = publications.getPublicationsByAbbreviation(m.group(j + 1));

            if (pubsForCurrentCite.size() > 1) {
              // several matches: the first one is used below
            }

            // Requires at least one publication for the captured abbreviation. When there are
            // several, the first one is used.
            pub = (PublicationObject) pubsForCurrentCite.get(0);

            docCite.setPubcode(pub.getPubcode());
            docCite.setPubname(pub.getLinkname());

          }
        }

        linkCandidatesBuffer.addLinkCandidate(docCite);

        startIndex = (m.end() > m.start()) ? m.end() : m.end() + 1;
      }
    }

    return linkCandidatesBuffer;
  }

  public void clearCache() {
  }

  public void initialize(Properties config)
      throws NoSuchFieldException, NumberFormatException,
      IllegalArgumentException, FileNotFoundException, IncompleteConfigException {

    String rulesFileURI = config.getProperty(RULES_FILE);
    FileInputStream rulesStream = null;

    try {
      // Read the rules file as UTF-8 through a BufferedReader
      rulesStream = new FileInputStream(rulesFileURI);
      InputSource inputSource = new InputSource(new BufferedReader(new InputStreamReader(rulesStream, "UTF-8")));
      SAXParserFactory factory = SAXParserFactory.newInstance();

      factory.setNamespaceAware(true);
      // Do not resolve external entities in the rules file
      factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
      factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
      XMLReader reader = factory.newSAXParser().getXMLReader();

      LinkingRulesParser linkingRulesParser = new LinkingRulesParser(reader);
      linkingRulesParser.parse(inputSource);

      // Get the array of citation styles
      citeStyles = linkingRulesParser.getCiteStyles();
      // These are assigned only after parse returns, so any error caught below leaves both fields
      // null.
      publications = linkingRulesParser.getPublications();

    }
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
      if (rulesStream != null) {
        try {
          rulesStream.close();
        }
        catch (IOException e) {
          e.printStackTrace();
        }
      }
    }

  }

}
