/*
 * Builds a random-sample report from an XML input in two parsing passes. The first pass runs the
 * input through the filter chain named by the config file and reads the document count from the
 * chain's counter filter. calcSampleSize turns that count into a sample size. The second pass
 * feeds a fresh parse through an ElementGrabberFilter that picks that many random doc elements,
 * and an XSL transformer writes them to the report path. Each constructor does all of this work,
 * and when a mail address is given it gets a message pointing at the output.
 */
package com.caltarix.cascade.drivers;

import com.caltarix.cascade.filters.ElementCounterFilter;
import com.caltarix.cascade.filters.ElementGrabberFilter;
import com.caltarix.cascade.filters.FilterChainFilter;
import com.caltarix.cascade.readers.AmpexReader;
import com.caltarix.cascade.util.Notifier;
import com.caltarix.cascade.util.PropertyURI;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.sax.SAXSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Driver class to generate a report based upon random sampling.
 * An XSL stylesheet is used to transform the selected documents
 * into the report.
 *
 */
public class RSARptGenDriver {

    /**
     * Takes the input as a stream and buffers it whole so it can be parsed twice, since a stream
     * can be read only once. The catches print and swallow every checked and runtime exception, so
     * the constructor returns normally even when no report was written.
     */
    public RSARptGenDriver(InputStream input,
			   String output,
			   String config,
			   String styleSheet,
			   String cL,
			   String email,
			   String report) {

	// Margin of error in percent, fixed at 4; calcSampleSize divides it by 100 and squares it.
	int conInt = 4;
	// cL must be an integer string such as "95"; a non-number throws NumberFormatException here,
	// outside the try, so it reaches the caller.
	int conLev = Integer.parseInt(cL);
	int popSize = 0;
	int sampSize = 0;

        String fileURL = output;

	try {
	    AmpexReader parser = new AmpexReader();
	    // Holds the entire input in memory for the two passes below.
	    byte[] inputBytes = input.readAllBytes();
	    InputSource inputSource = new InputSource(new BufferedReader(new InputStreamReader(new ByteArrayInputStream(inputBytes), "UTF-8")));
	    FilterChainFilter filterChainFilter = new FilterChainFilter(parser);
	    filterChainFilter.setProperty(filterChainFilter.getDomain() + "configFileName", config);

	    filterChainFilter.parse(inputSource);  

	    // The config is expected to put an ElementCounterFilter at the head of the chain; any
	    // other type throws ClassCastException, which the last catch prints.
	    ElementCounterFilter ecf = (ElementCounterFilter)filterChainFilter.getFilterChain();
	    popSize = ecf.getDocCount();
	    
	    sampSize = RSARptGenDriver.calcSampleSize(popSize, conInt, conLev);

	    ElementGrabberFilter grabber = new ElementGrabberFilter();

	    // The grabber gets the population and sample size up front, as decimal strings, so it can
	    // choose random positions among the doc elements before the second pass starts.
	    grabber.setProperty(PropertyURI.createURI( ElementGrabberFilter.class) + "access", "random");
	    grabber.setProperty(PropertyURI.createURI( ElementGrabberFilter.class) + "element", "doc");
	    grabber.setProperty(PropertyURI.createURI( ElementGrabberFilter.class) + "population", new Integer(popSize).toString());
	    grabber.setProperty(PropertyURI.createURI( ElementGrabberFilter.class) + "samplesize", new Integer(sampSize).toString());
	    
	    // A second reader is used because the first one has already consumed its input.
	    AmpexReader parser2 = new AmpexReader();
	    grabber.setParent(parser2);
	    
	    InputSource input2Source = new InputSource(new BufferedReader(new InputStreamReader(new ByteArrayInputStream(inputBytes), "UTF-8")));

	    // The transformer pulls events from the grabber, which parses input2Source through
	    // parser2, so the stylesheet sees only the sampled docs.
	    Source source = new SAXSource(grabber, input2Source);
	
	    Result result = new StreamResult(report);
	    
	    TransformerFactory tFactory = TransformerFactory.newInstance();
	    
	    Transformer myTransformer = tFactory.newTransformer(new StreamSource(styleSheet));
	    
	    myTransformer.transform(source, result);

	    // send email if one was provided 
	    if (email != null && !email.equals("")){
		try {
		    String emBody = "To view report click on:  " + fileURL;
		    Notifier em = new Notifier("text/plain");
		    em.addRecipient(email);
		    // The same address serves as sender and recipient; mail failures are only printed and
		    // do not affect the report already written.
		    em.setSender(email);
		    em.setSubject("OPQ DB Random sSmple Report");
		    em.setBody(emBody);
		    em.sendMessage();
		}
		catch (Exception e) {
		    System.out.println(e.toString());
		}
	    }

	} catch (SAXException e) {
	    e.printStackTrace();
	} catch (IOException e) {
	    e.printStackTrace();
	} catch (Exception e) {
	    e.printStackTrace();
	}	
    }

    /**
     * Returns the rounded sample size for a population, a margin in percent and a confidence level
     * in percent. For pop 1000, cInt 4, cLev 95: 1.96 squared times 0.25 over 0.04 squared is
     * 600.25, then 600.25 / (1 + 599.25 / 1000) is about 375.3, rounded to 375. With pop 0 the
     * correction divides by zero in double arithmetic, which gives infinity and a result of 0.
     */
    public static int calcSampleSize(int pop,
				     int cInt,
				     int cLev) {
	double zVal = 1.96;
	double zValC = 3.8416;
	int sSize = 0;

        // Levels 90 to 99 each pick a two-sided z-score; any other value keeps the 1.96 default
        // for 95 percent.
        if (cLev == 90) {
	    zVal = 1.65;
	}
	else if (cLev == 91) {
	    zVal = 1.70;
	}
	else if (cLev == 92) {
	    zVal = 1.76;
	}
	else if (cLev == 93) {
	    zVal = 1.83;
	}
	else if (cLev == 94) {
	    zVal = 1.89;
	}
	else if (cLev == 95) {
	    zVal = 1.96;
	}
	else if (cLev == 96) {
	    zVal = 2.10;
	}
	else if (cLev == 97) {
	    zVal = 2.25;
	}
	else if (cLev == 98) {
	    zVal = 2.41;
	}
	else if (cLev == 99) {
	    zVal = 2.58;
	}
	
	// sample size for proportion 0.5, with finite population correction
	double answer = ((zVal * zVal) * .25) / ((cInt/100.0) * (cInt/100.0));
	answer = (answer) / (1 + ((answer - 1) / pop));
	sSize = (int)Math.round(answer);

	return sSize;

    }

    /** Builds the report from the named input file. */
    public RSARptGenDriver(String input,
			   String output,
			   String config,
			   String styleSheet,
			   String cL,
			   String email,				
			   String report) {

	int conInt = 4;
	int conLev = Integer.parseInt(cL);
	int popSize = 0;
	int sampSize = 0;

        String fileURL = output;

	try {
	    AmpexReader parser = new AmpexReader();
	    // The file is opened here and opened again for the second pass below, because each reader
	    // consumes its own stream.
	    InputSource inputSource = new InputSource(new BufferedReader(new InputStreamReader(new FileInputStream(input), "UTF-8")));
	    FilterChainFilter filterChainFilter = new FilterChainFilter(parser);
	    filterChainFilter.setProperty(filterChainFilter.getDomain() + "configFileName", config);

	    filterChainFilter.parse(inputSource);  

	    ElementCounterFilter ecf = (ElementCounterFilter)filterChainFilter.getFilterChain();
	    popSize = ecf.getDocCount();
	    
	    sampSize = RSARptGenDriver.calcSampleSize(popSize, conInt, conLev);

	    ElementGrabberFilter grabber = new ElementGrabberFilter();

	    grabber.setProperty(PropertyURI.createURI( ElementGrabberFilter.class) + "access", "random");
	    grabber.setProperty(PropertyURI.createURI( ElementGrabberFilter.class) + "element", "doc");
	    grabber.setProperty(PropertyURI.createURI( ElementGrabberFilter.class) + "population", new Integer(popSize).toString());
	    grabber.setProperty(PropertyURI.createURI( ElementGrabberFilter.class) + "samplesize", new Integer(sampSize).toString());
	    
	    AmpexReader parser2 = new AmpexReader();
	    grabber.setParent(parser2);
	    
	      
	    InputSource input2Source = new InputSource(new BufferedReader(new InputStreamReader(new FileInputStream(input), "UTF-8")));

	    Source source = new SAXSource(grabber, input2Source);
	
	    Result result = new StreamResult(report);
	    
	    TransformerFactory tFactory = TransformerFactory.newInstance();
	    
	    Transformer myTransformer = tFactory.newTransformer(new StreamSource(styleSheet));
	    
	    myTransformer.transform(source, result);

	    // send email if one was provided
	    if (email != null && !email.equals("")) {
		try {
		    String emBody = "To view report click on:  " + fileURL;
		    Notifier em = new Notifier("text/plain");
		    em.addRecipient(email);
		    em.setSender(email);
		    em.setSubject("OPQ DB Random sSmple Report");
		    em.setBody(emBody);
		    em.sendMessage();
		}
		catch (Exception e) {
		    System.out.println(e.toString());
		}
	    }

	} catch (SAXException e) {
	    e.printStackTrace();
	} catch (IOException e) {
	    e.printStackTrace();
	} catch (Exception e) {
	    e.printStackTrace();
	}	
    }
    /**
     * main program.
     *
     */
    public static void main(String[] args) throws Exception {
	 // Exactly four arguments are needed: input, output, config and stylesheet. Any other count
	 // returns without a message.
	 if (args.length != 4) {	    
	    
	    return;
	}
		 
	System.out.println("Input:      " + args[0]);
	System.out.println("Output:     " + args[1]);
	System.out.println("Config:     " + args[2]);
	System.out.println("StyleSheet: " + args[3]);
	
	// Runs with a fixed 95 percent level and no mail; the report goes to the output file.
	new RSARptGenDriver(  args[0], args[1], args[2], args[3], "95", "", args[1]);

      
    } 

}
