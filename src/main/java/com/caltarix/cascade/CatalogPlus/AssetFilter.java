/*
 * Turns a streamed XML catalog into output files, one set per asset, as a SAX filter that passes
 * each event it handles on to its parent class. As elements close, endElement matches the current
 * element path against fixed paths and copies the buffered text into asset fields, contact,
 * artifact and custom classifier objects, relationship entries and a map of classifiers. When a
 * Catalog/Asset element closes, serializeAsset validates the collected values, writes an overview
 * text file and a property-style .asset file into the output file's folder, and appends warnings
 * and errors to assetFilter.err there. Then reset clears the per-asset state for the next asset.
 */
package com.caltarix.cascade.CatalogPlus;

import com.caltarix.cascade.filters.ContextAwareBaseFilter;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

/**
 * XML Filter implementation for CatalogPlus
 * Reports classifiers for Catalog->Asset->Classifiers
 * AND 
 * artifacts for Catalog->Asset->Artifacts->Artifact
 * 
 * Each asset is written as an .asset file and an overview file next to the output file.
 */
public class AssetFilter extends ContextAwareBaseFilter {
	
	/*XPath Strings*/
	private String assetXPath;
	/**
	 * Each path below is compared for exact equality with the slash-joined element context, so it
	 * must match the full path from the root element.
	 */
	private String assetNameXPath;
	private String assetDescrXPath;
	//use Asset Type for LogidexPlus Classifier "asset-type"
	private String assetTypeXPath;
	private String assetOverviewXPath;
	private String assetVersionXPath;
	//hold the classifiers
	private HashMap classifiers = new HashMap();
	private String contactXPath;
	private String contactNameXPath;
	private String contactEmailXPath;
	private String contactRoleXPath;
	private String contactLocationXPath;
	private String contactPhoneXPath;
	private String contactURLXPath;
	private String artifactXPath;
	private String artifactNameXPath;
	private String artifactURIXPath;
	private String artifactTypeXPath;
	private String artifactDescrXPath;
	private String customClassifierXPath;
	private String customClassifierNameXPath;
	private String customClassifierValueXPath;
	private String relationshipPredecessorXPath;
	private String relationshipSuccessorXPath;
	private String relationshipPrerequisiteXPath;
	private String relationshipRelatedXPath;
	private String relationshipOtherXPath;
	
	//values of the current asset
	private String assetName;
	private String assetDescr;
	private String assetType;
	private String overview;
	private String assetVersion;
	//artifacts
	private List artifacts = new ArrayList();
	//custom classifiers
	private List customClassifiers = new ArrayList();
	//relationships
	private List relationships = new ArrayList();
	//contact info
	private List contacts = new ArrayList();

	//holds the current object being processed
	private Artifact curArtifact = new Artifact();
	/**
	 * Each of these is filled by its child elements' end events and then added to its list when
	 * its own element closes. A fresh instance then replaces it, so the list never holds the same
	 * object twice.
	 */
	private CustomClassifier curCustomClassifier = new CustomClassifier();
	private Relationship curRelationship = new Relationship();
	private Contact curContact = new Contact();

	//buffer for holding element text values
	private StringBuffer text;
	
	//errors that are accumulated for the bad file conditions
	private List errors = new ArrayList();
	
	/**
	 * The map initializer has already run when init calls reset, so reset finds an empty map on
	 * its first pass.
	 */
	public AssetFilter ( ) {
		super();
		init();
	}
	
	public AssetFilter( XMLReader parent ) {
		super( parent );
		init();
	}
	
	/**
	 * reset runs before the text buffer exists. It does not touch the buffer, so this order is
	 * allowed.
	 */
	private void init ( ) {
		this.reset();

		// Holds the text of the innermost open element. It is cleared on every start and end tag,
		// so a parent element with children keeps only the text that follows its last child.
		this.text   = new StringBuffer();

		// init XPaths
		this.assetXPath                  = "Catalog/Asset";
		// The paths repeat the Catalog/Asset prefix because endElement compares whole context
		// strings rather than matching suffixes.
		this.assetNameXPath              = "Catalog/Asset/AssetName";
		this.assetDescrXPath             = "Catalog/Asset/Description";
		this.assetTypeXPath              = "Catalog/Asset/AssetType";
		this.assetOverviewXPath          = "Catalog/Asset/Overview";
		this.assetVersionXPath           = "Catalog/Asset/VersionNumber";
		this.contactXPath					= "Catalog/Asset/ContactInfo";
		this.contactNameXPath			= "Catalog/Asset/ContactInfo/ContactName";
		this.contactEmailXPath			= "Catalog/Asset/ContactInfo/ContactEmail";
		this.contactRoleXPath			= "Catalog/Asset/ContactInfo/ContactRole";
		this.contactLocationXPath		= "Catalog/Asset/ContactInfo/ContactLocation";
		this.contactPhoneXPath			= "Catalog/Asset/ContactInfo/ContactPhone";
		this.contactURLXPath			= "Catalog/Asset/ContactInfo/ContactURL";
		this.artifactXPath						= "Catalog/Asset/Artifacts/Artifact";
		this.artifactNameXPath			= "Catalog/Asset/Artifacts/Artifact/ArtifactName";
		this.artifactURIXPath			= "Catalog/Asset/Artifacts/Artifact/ArtifactURI";
		this.artifactTypeXPath		= "Catalog/Asset/Artifacts/Artifact/ArtifactType";
		this.artifactDescrXPath          = "Catalog/Asset/Artifacts/Artifact/ArtifactDescription";
		
		// Classifier xpaths and corresponding logidex classifier names
		classifiers.put("Catalog/Asset/SourceID", new Classifier("ID"));
		classifiers.put("Catalog/Asset/BusinessUnit", new Classifier("business unit"));
		classifiers.put("Catalog/Asset/MarketGroup", new Classifier("market Group"));
		classifiers.put("Catalog/Asset/LegalOwner", new Classifier("owner"));
		classifiers.put("Catalog/Asset/Status", new Classifier("status"));
		classifiers.put("Catalog/Asset/ShortTitle", new Classifier("short title"));
		classifiers.put("Catalog/Asset/BusinessTerms", new Classifier("business terms and conditions"));
		classifiers.put("Catalog/Asset/HardwarePrerequisits", new Classifier("technical prerequisites - hardware"));
		classifiers.put("Catalog/Asset/SoftwarePrerequisits", new Classifier("technical prerequisites - software"));
		classifiers.put("Catalog/Asset/AdditionalData", new Classifier("additional Data"));
		classifiers.put("Catalog/Asset/Keywords/Keyword", new Classifier("keyword"));
		classifiers.put("Catalog/Asset/Subjects/Subject", new Classifier("subject"));
		classifiers.put("Catalog/Asset/SystemKey", new Classifier("SourceSystemKey"));
		
		//custom classifiers
		customClassifierXPath					= "Catalog/Asset/CustomClassifiers/Classifier";
		customClassifierNameXPath			= "Catalog/Asset/CustomClassifiers/Classifier/ClassifierName";
		customClassifierValueXPath		= "Catalog/Asset/CustomClassifiers/Classifier/ClassifierValue";
		
		//relationships
		relationshipPredecessorXPath			= "Catalog/Asset/Relationships/Predecessor";
		relationshipSuccessorXPath			= "Catalog/Asset/Relationships/Successor";
		relationshipPrerequisiteXPath			= "Catalog/Asset/Relationships/Prerequisite";
		relationshipRelatedXPath				= "Catalog/Asset/Relationships/Related";
		relationshipOtherXPath				= "Catalog/Asset/Relationships/Other";

	}
	
	/** 
	 * @see org.xml.sax.ContentHandler#startDocument()
	 */
	public void startDocument ( ) throws SAXException {
		
		super.startDocument();
	
	}
	
	/** 
	 * @see org.xml.sax.ContentHandler#startElement(String, String, String, Attributes)
	 */
	public void startElement ( String uri, String localName, 
							   String qName, Attributes atts ) 
			throws SAXException {

		String currentElement;
		// With no namespace URI the qualified name is used, otherwise the local name. Prefixed
		// names in namespaced documents therefore still yield plain path segments.
		if ("".equals(uri)) currentElement = qName;
		else currentElement = localName;

		// Pushes the element onto the context first, so that getFullContext in endElement includes
		// this element.
		addElementContext(currentElement);

		// reset the text buffer
		this.text.delete(0, text.length());

		super.startElement(uri, localName, qName, atts);
		
	}
	
	/** 
	 * @see org.xml.sax.ContentHandler#characters(char[], int, int)
	 */
	public void characters ( char[] ch, int start, int length ) 
			throws SAXException {
	
		// A parser may split one element's text over several characters calls, so the pieces are
		// appended and only read when the element ends.
		this.text.append(ch, start, length);
		super.characters(ch, start, length);
		
	}
	
	/**
	 * @see org.xml.sax.ContentHandler#endElement(String, String, String)
	 */
	public void endElement ( String namespaceURI, String localName, 
							 String qName ) throws SAXException {

		// The path must be read before removeElementContext at the end of this method, otherwise
		// it would name the parent element.
		String curXPath = this.getFullContext();		

		// This branch runs once per closing Asset element. Every child has closed by then, so all
		// of the asset's values are complete when serializeAsset reads them.
		if ( curXPath.toString().equals( assetXPath ) ) {
			//process this asset
			this.serializeAsset();
			
			//clear for new asset
			this.reset();

		}
		else if ( curXPath.equals( assetNameXPath )) {
			this.assetName = this.text.toString();
		}
		else if ( curXPath.equals( assetDescrXPath ) ) {
			this.assetDescr =  this.text.toString();						
		}
		else if ( curXPath.equals( assetTypeXPath ) ) {
			this.assetType =  this.text.toString();						
		}
		else if ( curXPath.equals( assetOverviewXPath ) ) {
			this.overview =  this.text.toString();						
		}
		else if ( curXPath.equals( assetVersionXPath ) ) {
			this.assetVersion =  this.text.toString();						
		}
		else if ( curXPath.equals( contactXPath )) {
			// Contact children have already set their fields on curContact; the object is stored
			// and replaced so that the next ContactInfo starts empty.
			this.contacts.add( this.curContact );
			curContact = new Contact();
		}
		else if ( curXPath.equals( contactNameXPath )) {
			this.curContact.setName( this.text.toString() );
		}
		else if ( curXPath.equals( contactEmailXPath )) {
			this.curContact.setEmail(this.text.toString() );
		}
		else if ( curXPath.equals( contactRoleXPath )) {
			this.curContact.setRole(this.text.toString() );
		}
		else if ( curXPath.equals( contactLocationXPath )) {
			this.curContact.setLocation(this.text.toString() );
		}
		else if ( curXPath.equals( contactPhoneXPath )) {
			this.curContact.setPhone(this.text.toString() );		
		}
		else if ( curXPath.equals( contactURLXPath )) {
			this.curContact.setURL(this.text.toString() );	
		}
		else if ( curXPath.equals( artifactXPath )) {
			// Same pattern as contacts: the artifact's children filled curArtifact before the
			// Artifact element itself closes.
			this.artifacts.add( this.curArtifact );
			curArtifact = new Artifact();
		}
		else if ( curXPath.equals( artifactNameXPath )) {
			this.curArtifact.setName(this.text.toString() );
		}
		else if ( curXPath.equals( artifactURIXPath )) {
			this.curArtifact.setURI(this.text.toString() );
		}
		else if ( curXPath.equals( artifactTypeXPath )) {
			this.curArtifact.setType(this.text.toString() );
		}
		else if ( curXPath.equals( artifactDescrXPath )) {
			this.curArtifact.setDescr( this.text.toString() );			
		}
		else if ( curXPath.equals( customClassifierXPath )) {
			this.customClassifiers.add( this.curCustomClassifier );
			curCustomClassifier = new CustomClassifier();
		}
		else if ( curXPath.equals( customClassifierNameXPath )) {
			this.curCustomClassifier.setName(this.text.toString() );
		}
		else if ( curXPath.equals( customClassifierValueXPath )) {
			this.curCustomClassifier.setValue(this.text.toString() );			
		} //relationships
		else if ( curXPath.equals( relationshipPredecessorXPath )) {
			// Relationships have no child elements, so each one is built in a single step from the
			// element text.
			this.relationships.add(new Relationship("Predecessor", this.text.toString()));	
		}
		else if ( curXPath.equals( relationshipSuccessorXPath )) {
			this.relationships.add(new Relationship("Successor", this.text.toString()));
		}
		else if ( curXPath.equals( relationshipPrerequisiteXPath )) {
			this.relationships.add(new Relationship("Prerequisite", this.text.toString()));
		}
		else if ( curXPath.equals( relationshipRelatedXPath )) {
			this.relationships.add(new Relationship("Related",this.text.toString()));
		}
		else if ( curXPath.equals( relationshipOtherXPath )) {
			this.relationships.add(new Relationship("Other",this.text.toString()));			
		}
		else {
			// Any path not matched above is looked up in the classifier map. Elements that appear
			// in neither are ignored, apart from being passed on to the parent class.
			Classifier classifier = (Classifier)classifiers.get( curXPath.toString());
			if(classifier != null) {
				classifier.addValue(this.text.toString());		
			}
		}
						
		// always reset the text buffer
		this.text.delete(0, text.length());

		// Pops the context only after the match above, which keeps the context aligned with the
		// open elements for the next event.
		this.removeElementContext();

		super.endElement( namespaceURI, localName, qName );
	}
	
	
	/**
	 * Clears the state of one asset. The classifier objects are kept and only emptied, because
	 * their output names are set once in init.
	 */
	public void reset(){
		this.assetName = "";
		this.assetDescr = "";
		this.assetType = "";
		this.overview = "";
		this.assetVersion = "";
		this.curArtifact = new Artifact();		
		this.artifacts = new ArrayList();
		this.curCustomClassifier = new CustomClassifier();
		this.customClassifiers = new ArrayList();
		this.curRelationship = new Relationship();
		this.relationships = new ArrayList();
		this.curContact = new Contact();
		this.contacts = new ArrayList();
		
		// Iterates over the map's keys and clears every classifier's value list.
		Iterator iterator = this.classifiers.keySet().iterator();

		while (iterator.hasNext()) {		 
			Classifier curClassifier = (Classifier)this.classifiers.get(iterator.next());
			curClassifier.clearValues();
		}
	}
	
	/**
	 * Steps run in a fixed order: the output folder is derived, the asset is validated (which may
	 * fill in the overview and version), custom classifiers are merged, both files are written,
	 * and the accumulated errors are flushed. Errors are flushed even when validation fails.
	 */
	public void serializeAsset() {
		String outFilePath = this.getCascadeContext().getOutputFilepath();
		
		//remove filename portion
		int index = Math.max(outFilePath.lastIndexOf("\\"), outFilePath.lastIndexOf("/"));
		if(index >= 0) {
			outFilePath = outFilePath.substring(0,index+1);
		}
		else outFilePath = "";
		
		//input file to include in error message
		String inputFile = this.getCascadeContext().getInputFilepath();
		
		//validate contents of asset object
		if(this.validateAsset(inputFile)){
			//create custom classifier table and append to AdditionalData classifier
			if(this.customClassifiers.size() > 0) {
				// Builds the table and attaches it to the first existing AdditionalData value. For
				// example, a value "notes" becomes "notes<table>…</table>" as the single remaining
				// value; clearValues drops any further AdditionalData values.
				String line = generateCustomClassifierTable();
				Classifier additionalData = (Classifier)this.classifiers.get("Catalog/Asset/AdditionalData");
				List additionalValues = additionalData.getValues();
				String value = additionalValues.isEmpty() ? null : (String)additionalValues.get(0);
				if(value != null && value.length() > 0 ) {
					value = value + line;
				} else {
					value = line;					
				}
				additionalData.clearValues();
				additionalData.addValue(value);
			}
			
			FileWriter writer = null;
			try {
				//create overview file and write overview
				this.assetName = assetName.replaceAll(":", "");
				// Both target names are checked before either file is opened. A name such as
				// "../x" resolves outside the folder, and the resulting IOException skips all
				// writing for this asset.
				if(!isInOutputFolder(outFilePath, assetName + ".overview.txt")
						|| !isInOutputFolder(outFilePath, assetName + ".asset")) {
					throw new IOException("Asset name " + assetName + " does not resolve to a file in the output folder");
				}
				// An existing file with the same name is overwritten, so two assets with the same
				// name leave only the later one's files.
				writer = new FileWriter(outFilePath + assetName + ".overview.txt");
				writer.write(this.overview);
				writer.flush();
				writer.close();

				//create asset file
				writer = new FileWriter(outFilePath + assetName + ".asset");
				//write out asset name
				writer.write("asset.name=" + assetName + "\r\n");
				//write out asset template
				writer.write("asset.template=generic\r\n");
				//write out asset version
				writer.write("asset.version=" + assetVersion + "\r\n");
				// Line breaks become one space so that the description stays on a single property
				// line. For example "a\r\n\r\nb" becomes "a b".
				writer.write("asset.description=" + assetDescr.replaceAll("[\\r\\n]+", " ") + "\r\n");
				//write out overview file location
				writer.write("artifact.overview=" + assetName + ".overview.txt,by-value, 1.0\r\n");
				//write out asset-type
				writer.write("classifier.asset-type=" + assetType + "\r\n");
				//write classifiers
				Iterator iterator = this.classifiers.keySet().iterator();
				while (iterator.hasNext()) {
				
					Classifier curClassifier = (Classifier)this.classifiers.get(iterator.next());
					List vals=curClassifier.getValues();
					if ((vals!=null) && (vals.size()>0)) {
						//no semicolons or commas in classifier values
						for (int j = 0; j < vals.size(); j++ ) {
							// Semicolons and commas become spaces before trimming, so "a;b, c" is
							// written as "a b  c". A value that is only separators and blanks ends
							// up empty and is skipped.
							String value = (String)vals.get(j);
							value = value.replaceAll(";", " ");
							value = value.replaceAll(",", " ");	
							//skip values that are blank
							value = value.trim();
							if(value.length() > 0) {
								writer.write("classifier."+curClassifier.getLogidexName()+"="+value+"\r\n");
							}
						}
					}
				}
				
				// Each contact is placed in curContact because generateContactInfoTable reads that
				// field rather than taking an argument.
				for(int i = 0; i< this.contacts.size(); i++) {
					this.curContact = (Contact)this.contacts.get(i);
					if(this.curContact.getName() == null || this.curContact.getName().length() == 0) {
						logWarning("Input File: " + inputFile + " Asset " + assetName + " contact found without name--contact will not be loaded");
						errors.add(new String("Warning: Input File: " + inputFile + " Asset " + assetName + " contact found without name--contact- will not be loaded"));
					}
					//write out contact info data
					String codedString = this.generateContactInfoTable();					
					//remove commas from the contact info
					codedString = codedString.replaceAll(",","");					
					writer.write("artifact.contact-info=" + codedString+",by-description, 1.0, Contact Info\r\n");
				}

				//write out artifacts
				for(int i = 0; i< this.artifacts.size(); i++){
					// As with contacts, generateArtifactDescr reads curArtifact, so the field is
					// set before the call. The artifact name is appended after the last comma.
					this.curArtifact = (Artifact)this.artifacts.get(i);
					if(this.curArtifact.getName() == null || this.curArtifact.getName().length() == 0) {
						logWarning("Input File: " + inputFile + " Asset " + assetName + " artifact found without name--artifact will not be loaded");
						errors.add(new String("Warning: Input File: " + inputFile + " Asset " + assetName + " artifact found without name--artifact will not be loaded"));
					}
					//write out resource
					String artiString = this.generateArtifactDescr();
					writer.write("artifact.resource="+artiString+",by-description, 1.0,"+ this.curArtifact.getName()+"\r\n");
				}
				for(int i = 0; i < this.relationships.size(); i++){
					this.curRelationship = (Relationship)this.relationships.get(i);
					if(this.curRelationship.getName() == null || this.curRelationship.getName().length() == 0) {
						logWarning("Input File: " + inputFile + " Asset " + assetName + " empty relationship found");
						errors.add(new String("Warning: Input File: " + inputFile + " Asset " + assetName + " empty relationship found"));
					}
					//write out relatedasset.[predecessor | prerequisite | related-process]

					String logidexType = "";
					// Only Predecessor and Prerequisite keep their own type; Successor, Related
					// and Other are all written as related-process.
					if(this.curRelationship.getType().equals("Predecessor"))
						logidexType = "predecessor";
					else if(this.curRelationship.getType().equals("Prerequisite"))
						logidexType = "prerequisite";
					else
						logidexType = "related-process";
					writer.write("relatedasset."+logidexType+"="+this.curRelationship.getName()+",1.0\r\n");
				}

				// The try block closes the writer explicitly. The finally block closes it again on
				// the error path, where the explicit close was skipped.
				writer.flush();
				writer.close();
			} catch (IOException e) {
				logSevere("Input File: " + inputFile + " Error writing to Asset File: " + e.getMessage());
				errors.add(new String("Error: Input File: " + inputFile + " Error writing to Asset File: " + e.getMessage()));
			} finally {
				if(writer != null) {
					try { writer.close(); } catch (IOException e) { }
				}
			}			
		}
		//write accumulated errors to error file
		if(this.errors.size() > 0) {

			// The error file sits in the same folder as the asset files.
			String errorFileName = outFilePath + "assetFilter.err";

			FileWriter errorWriter = null;
			try {
				// Opened in append mode, so messages from every asset and run build up in one
				// file.
				errorWriter = new FileWriter(errorFileName, true);
				for(int i = 0; i < errors.size(); i++) {
					errorWriter.write((String)this.errors.get(i) + "\n");
				}
				errorWriter.flush();
				errorWriter.close();
				//written errors are not appended again for the next asset
				this.errors.clear();
			} catch (IOException e) {
				logSevere("Input File: " + inputFile + " Error writing to error file: " + e.getMessage());
			} finally {
				if(errorWriter != null) {
					try { errorWriter.close(); } catch (IOException e) { }
				}
			}
		}
	}
	
	/*
	 * Checks that a file name resolves to a location within the output folder
	 */
	private boolean isInOutputFolder(String folder, String fileName) throws IOException {
		// An empty folder means the working directory, so "." is resolved in its place. Canonical
		// paths resolve "..", ".", and symbolic links before comparing.
		String basePath = new File(folder.length() > 0 ? folder : ".").getCanonicalPath();
		// The trailing separator stops a sibling such as "/out2/x" from matching base "/out" as a
		// plain prefix.
		if(!basePath.endsWith(File.separator)) {
			basePath = basePath + File.separator;
		}
		// The file name is joined to the folder exactly as serializeAsset does when it opens the
		// file, so the check covers the same path.
		String targetPath = new File(folder + fileName).getCanonicalPath();
		return targetPath.startsWith(basePath);
	}

	/*
	 * Creates an HTML table with provided contact info
	 */
	private String generateContactInfoTable () {
		// Each row is added only for a field that is non-empty. A contact with only a name gives
		// "<table><tr><td><b>Contact Name:</b></td><td>…</td></tr></table>".
		String tableString;
		//create the contact info table to hold data

				tableString ="<table>";
				if(this.curContact.getName() != null && this.curContact.getName().length() > 0)
					tableString = tableString + "<tr><td><b>Contact Name:</b></td><td>"+ this.curContact.getName()+"</td></tr>";
				if(this.curContact.getEmail() != null && this.curContact.getEmail().length() > 0)
					tableString = tableString + "<tr><td><b>Contact Email:</b></td><td>"+"<a href=\"mailto:"+this.curContact.getEmail()+"\">" + this.curContact.getEmail()+"</a>"+"</td></tr>";
				if(this.curContact.getRole() != null && this.curContact.getRole().length() > 0)
					tableString = tableString + "<tr><td><b>Contact Role:</b></td><td>"+this.curContact.getRole()+"</td></tr>";
				if(this.curContact.getLocation() != null && this.curContact.getLocation().length() > 0)
					tableString = tableString + "<tr><td><b>Contact Location:</b></td><td>"+this.curContact.getLocation()+"</td></tr>";
				if(this.curContact.getPhone() != null && this.curContact.getPhone().length() > 0)
					tableString = tableString + "<tr><td><b>Contact Phone:</b></td><td>"+this.curContact.getPhone()+"</td></tr>";
				if(this.curContact.getURL() != null && this.curContact.getURL().length() > 0)
					tableString = tableString + "<tr><td><b>Contact URL:</b></td><td>"+"<a href=\"" + this.curContact.getURL() + "\">" + this.curContact.getURL() + "</a>" + "</td></tr>";
				tableString = tableString + "</table>";

		return tableString;
	}
	
	/*
	 * Creates an HTML table with provided artifact info
	 */
	private String generateArtifactDescr () {
		//create the artifact table to hold data

				String line = "<table>";
			// The URI becomes a link row labelled [See also]. An artifact with no URI, description
			// or type still yields "<table></table>".
			if(this.curArtifact.getURI() != null && this.curArtifact.getURI().length() > 0)
				line = line + "<tr><td colspan=\"2\"><a href=\""+this.curArtifact.getURI()+"\"><b>[See also]</b></a></td></tr>";
			if(this.curArtifact.getDescription() != null && this.curArtifact.getDescription().length() > 0)
			line = line + "<tr><td><b>Description:</b></td><td>"+this.curArtifact.getDescription()+"</td></tr>";
			if(this.curArtifact.getType() != null && this.curArtifact.getType().length() > 0)
			line = line + "<tr><td><b>Type:</b></td><td>"+this.curArtifact.getType()+"</td></tr>";
			line = line +"</table>";
			//no commas in the artifact description
			line = line.replaceAll(",", "");

		return  line;
	}
	
	/*
	 * Creates an HTML table with provided custom classifiers data
	 */
	private String generateCustomClassifierTable () {
		// Starts with a title row and a header row, so the table is never empty even if every
		// entry is skipped.
		String line="<table><tr><td colspan=\"2\"><b>Custom Classifiers</b></td></tr><tr><td><b>Name</b></td><td><b>Value</b></td></tr>";
				
		for(int i = 0; i < this.customClassifiers.size(); i++ ) {
			this.curCustomClassifier = (CustomClassifier)this.customClassifiers.get(i);
			// An entry with no name is reported and left out. An entry with a name but no value is
			// reported under its name and also left out, so only complete pairs become rows.
			if(this.curCustomClassifier.getName() == null || this.curCustomClassifier.getName().length() == 0) {
				logWarning("Asset " + assetName+"  custom classifier found without name--custom classifier will not be loaded");
				errors.add(new String("Warning: Asset " + assetName+" custom classifier found without name--custom classifier will not be loaded"));
			}
			else if(this.curCustomClassifier.getValue() == null || this.curCustomClassifier.getValue().length() == 0) {
				logWarning("Asset " + assetName+"  custom classifier found without value--custom classifier will not be loaded, artifact name: " + this.curCustomClassifier.getName());
				errors.add(new String("Warning: Asset " + assetName+" custom classifier found without value--custom classifier will not be loaded, artifact name: " + this.curCustomClassifier.getName()));
			}
			else {
				line = line + "<tr><td>" + this.curCustomClassifier.getName()+ "</td><td>"+this.curCustomClassifier.getValue()+"</td></tr>";
			}
		}
		line = line +"</table>";
		return line;
	}

	/*
	 * Validates the asset object
	 */
	public boolean validateAsset(String inputFile) {
		{
			// Checks run in order and stop at the first failure, so an asset lacking both name and
			// description records only the name error.
			if(this.assetName == null || this.assetName.length() == 0) {
				//this catches both an empty and a missing asset name
				logSevere("Input File: " + inputFile + " Asset missing Name, asset will not be loaded");
				errors.add(new String("Error: Input File: " + inputFile + " Asset missing Name, asset will not be loaded"));
				return false;
			}
			if(this.assetDescr == null || this.assetDescr.length() == 0) {
				logSevere("Input File: " + inputFile + " Asset: " + assetName + " missing Description, asset will not be loaded");
				errors.add(new String("Error: Input File: " + inputFile + " Asset: " + assetName + " missing Description, asset will not be loaded"));
				return false;
			}
			//test the overview or use the asset description as a backup
			if(this.overview == null || this.overview.length() == 0) {
				if(this.assetDescr == null || this.assetDescr.length() == 0) {
					logSevere("Input File: " + inputFile + " Asset: " + assetName + " missing Overview & Description, asset will not be loaded");
					errors.add(new String("Error: Input File: " + inputFile + " Asset: " + assetName + " missing Overview & Description, asset will not be loaded"));
					return false;
				}
				else
					this.overview = this.assetDescr;
			}
			if(this.assetType == null || this.assetType.length() == 0) {
				logSevere("Input File: " + inputFile + " Asset: " + assetName + " missing Type, asset will not be loaded");
				errors.add(new String("Error: Input File: " + inputFile + " Asset: " + assetName + " missing Type, asset will not be loaded"));
				return false;
			}
			// An empty or missing VersionNumber is written as asset.version=1.0.
			if(this.assetVersion== null || this.assetVersion.length() == 0) {
				//default version number
				this.assetVersion = "1.0";
			}
		}

		return true;
	}

	
	/**
	 * Classifier 
	 *
	 */
	protected class Classifier {
		/*Name of logidex classifier*/
		private String logidexName;
		/**
		 * Holds one entry per matching element in document order, including empty strings.
		 * serializeAsset skips blank values only when writing.
		 */
		private List vals;

		public Classifier(String logidex_name) {
			this.logidexName = logidex_name;
			vals = new ArrayList();
		}
		
		public String getLogidexName() {
			return this.logidexName;
		}

		public void setLogidexName(String logidex_name) {
			this.logidexName = logidex_name;
		}
		
		public List getValues() {
			return vals;
		}

		public void clearValues() {
			vals.clear();
		}

		public void addValue(String val) {
			this.vals.add(val);
		}

	}
	
	/**
	 * Artifact
	 *
	 */
	protected class Artifact {
		/**
		 * Fields start as empty strings, so the length checks in the writers do not meet null
		 * unless a setter is given null.
		 */
		private String name;
		private String uri;
		private String type;
		private String descr;

		public Artifact() {
			this.name = "";
			this.uri = "";
			this.type = "";
			this.descr = "";
		}
		
		public String getName() {
			return this.name;
		}
		
		public String getURI() {
			return this.uri;
		}
		
		public String getType() {
			return this.type;
		}
		
		public String getDescription() {
			return this.descr;
		}

		public void setName(String artifactName) {
			this.name = artifactName;
		}
		
		public void setURI(String artifactURI) {
			this.uri = artifactURI;
		}
		
		public void setType(String artifactType) {
			this.type = artifactType;
		}

		public void setDescr(String artifactDescription) {
			this.descr = artifactDescription;
		}
	}

	/**
	 * Holds one ContactInfo block; every field starts empty and is set by its child element's end
	 * event.
	 */
	protected class Contact {
		private String name;
		private String email;
		private String role;
		private String location;
		private String phone;
		private String url;

		public Contact() {
			this.name = "";
			this.email = "";
			this.role = "";
			this.location = "";
			this.phone = "";
			this.url = "";
		}
		
		public String getName() {
			return this.name;
		}
		
		public String getEmail() {
			return this.email;
		}
		
		public String getRole() {
			return this.role;
		}
		
		public String getLocation() {
			return this.location;
		}

		public String getPhone() {
			return this.phone;
		}
		
		public String getURL() {
			return this.url;
		}
		
		public void setName(String newName) {
			this.name = newName;
		}

		public void setEmail(String newEmail) {
			this.email = newEmail;
		}

		public void setRole(String newRole) {
			this.role = newRole;
		}

		public void setLocation(String newLocation) {
			this.location = newLocation;
		}

		public void setPhone(String newPhone) {
			this.phone = newPhone;
		}

		public void setURL(String newURL) {
			this.url = newURL;
		}
	}

	/**
	 * Custom classifier name/value pair
	 *
	 */
	protected class CustomClassifier {
		/**
		 * The name and value come from separate child elements, and either may stay empty if its
		 * element is absent.
		 */
		private String name;
		private String value;

		public CustomClassifier() {
			this.name = "";
			this.value = "";
		}
		
		public String getName() {
			return this.name;
		}
				
		public String getValue() {
			return this.value;
		}
				
		public void setName(String newName) {
			this.name = newName;
		}
		
		public void setValue(String newValue) {
			this.value = newValue;
		}	
	}
	
	/**
	 * Relationship
	 *
	 */
	public class Relationship {
		private String type;
		private String name;

		Relationship() {
			this.type = "";
			this.name = "";
		}
		
		Relationship (String myType, String myName) {
			// Used for every relationship read from the document; the type is one of the five
			// element names set in endElement.
			this.type = myType;
			this.name = myName;
		}
		public String getType () { 
			return this.type; 
		}
		
		public String getName () {
			return this.name; 
		}
		
		public void setType (String newType) {
			this.type = newType; 
		}
		
		public void setName (String newName) {
			this.name = newName; 
		}
	}	
}
