package com.caltarix.cascade.drivers;

import com.caltarix.cascade.Version;
import com.caltarix.cascade.filters.EnhancedXMLWriterFilter;
import com.caltarix.cascade.filters.FilterChainFilter;
import com.caltarix.cascade.filters.Schema2TemplateFilter;
import com.caltarix.cascade.readers.DTD2SchemaReader;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;

import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

/**
  This class allows converting DTD files into transform templates.
*/
public class DTD2SchemaTemplateDriver extends TLRDriverBase
{
  public static void main(String[] args)
  {
    // Wrong argument counts exit with code 1, unlike the code 10 the other drivers use.
    if (args.length != 2 && args.length != 3)
    {
      System.out.println(Version.getVersionString());
      System.out.println("Usage:   java com.caltarix.cascade.drivers.DTD2SchemaTemplateDriver InputFile OutputFile");
      System.out.println("Or:   java com.caltarix.cascade.drivers.DTD2SchemaTemplateDriver InputFile OutputFile ConfigFile");
      System.exit(1);
      return;
    }

    // Log to a File Handler
    setupLogging();

    if (args.length == 2)
    {
      context.setInputFilepath(args[0]);
      context.setOutputFilepath(args[1]);
    }
    else
    if (args.length == 3)
    {
      context.setInputFilepath(args[0]);
      context.setOutputFilepath(args[1]);
      context.setConfigFilepath(args[2]);
    }

    try
    {
      // Use the DTD2SchemaReader to convert the DTD to an XML Schema

      // Generate a schema file name
      String schemaFileName = context.getInputFilepath();
      // Cuts at the last dot in the file name part. For example, "in/a.dtd" gives "in/a.xsd",
      // "dir.v1/file" gives "dir.v1/file.xsd", and "file" gives "file.xsd".
      int index = schemaFileName.lastIndexOf(".");
      int separatorIndex = Math.max(schemaFileName.lastIndexOf('/'), schemaFileName.lastIndexOf(java.io.File.separatorChar));
      if (index != -1 && index > separatorIndex)
      {
        schemaFileName = schemaFileName.substring(0, index);
      }
      schemaFileName += ".xsd";

      // Normalize the DTD

      DTD2SchemaReader dtd2SchemaReader = new DTD2SchemaReader();
      // Set before parse. The schema read in the next step is opened under this same name.
      dtd2SchemaReader.setProperty("schemaFileName", schemaFileName);

      dtd2SchemaReader.parse(context.getInputFilepath());

      // Create a transform template from the schema

      InputSource inputSource =
          new InputSource(new BufferedReader(new InputStreamReader(new FileInputStream(schemaFileName), "UTF-8")));

      // TODO move encoding to configuration/properties?

      EnhancedXMLWriterFilter outputSource =
          new EnhancedXMLWriterFilter(new BufferedWriter(new OutputStreamWriter(new FileOutputStream(context.getOutputFilepath()),
          "UTF-8")));

      // Setup XMLReader
      SAXParserFactory factory = SAXParserFactory.newInstance();
      // Without namespace awareness, SAX events for prefixed schema elements carry no namespace
      // URI.
      factory.setNamespaceAware(true); // SAX allows us to make the parser namespace aware
      XMLReader reader = factory.newSAXParser().getXMLReader();

      if (args.length == 2)
      {
        Schema2TemplateFilter filter = new Schema2TemplateFilter();
        filter.setParent(reader);
        filter.setContentHandler(outputSource);
        // Two arguments use Schema2TemplateFilter alone; three use the filter chain built from the
        // context.
        filter.parse(inputSource);
      }
      else
      if (args.length == 3)
      {
        // Here we setup a filter chain to process the XML schema via the normal chain processing
        FilterChainFilter filterChainFilter = new FilterChainFilter(reader, context);
        // outputSource drives the parse, pulling events through the chain, which reads from
        // reader.
        outputSource.setParent(filterChainFilter);
        outputSource.parse(inputSource);
      }
    }
    catch (Exception e)
    {
      // Errors are only logged; main returns without an exit code.
      logSevere(e.getMessage(), e);
    }
  }
}
