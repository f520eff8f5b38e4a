package com.caltarix.cascade.contenthandlers;

import com.caltarix.cascade.filters.FragmentFilter;

import java.util.Stack;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.sax.SAXResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.Text;
import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;

/**
   Generate a DOM tree from SAX events.
   Additionally provide a way to generate SAX events based 
   on that DOM tree.
*/
public class SubDocHandler implements ContentHandler
{
   /**
    * Stays null until startDocument runs, so getDOM returns null before then.
    */
   private Document        domDocument          = null;
   private DocumentBuilder domDocumentBuilder   = null;
   private Stack           stackDomNodes        = null;

   /**
   Create the document builder and the node stack.
   */
   public SubDocHandler() 
      throws ParserConfigurationException
   {
      DocumentBuilderFactory domDocumentBuilderFactory = 
         DocumentBuilderFactory.newInstance();
      domDocumentBuilder = domDocumentBuilderFactory.newDocumentBuilder();

      stackDomNodes = new Stack();
   }

   /**
      @return the generated DOM tree.
   */
   public Node getDOM() 
   {
      return domDocument;
   }

   /**
      Feed the DOM tree through the identity transform and through
      a FragmentFilter.
      @param contentHandler the extracted subdocument events will be
      sent to this content handler
   */
   public void toSAX(ContentHandler contentHandler) 
      throws SAXException
   {
      // Extract DOM subdocument
      Source domSource = new DOMSource(domDocument);
       
      // Prepare output SAXResult
      Result saxResult = 
         new SAXResult(new FragmentFilter(contentHandler));

      // Create a transformer
      try
      {
         TransformerFactory jaxpTransformerFactory = 
            TransformerFactory.newInstance();
         // newTransformer() with no stylesheet is the identity transform: the DOM is copied to the
         // SAX result as is.
         Transformer idTransform = jaxpTransformerFactory.newTransformer();
         idTransform.transform(domSource, saxResult);
      }
      catch (TransformerException e)
      {
         // Only the message text is carried over; the TransformerException itself is not attached.
         throw new SAXException(e.getMessage());
      }
   }

   /**
      Time to start a SubdocFile.
      Create a DOM tree for a subdocument.
      Add a virtual root element (for toSAX method).
   */
   public void startDocument() 
   {
      domDocument = domDocumentBuilder.newDocument();

      // The virtual root gives the DOM one document element even when the SAX input has several
      // top-level elements or top-level text. toSAX replays this wrapper too, through the
      // FragmentFilter.
      Element domElementSubDocRoot = domDocument.createElement("TLR-OS-SubDocRoot");
      domDocument.appendChild(domElementSubDocRoot);
      // Pushed so that top-level startElement and characters calls have a parent to peek at.
      // Nothing pops it: it stays on the stack after endDocument, until the next startDocument
      // clears the stack and pushes its own root.
      stackDomNodes.clear();
      stackDomNodes.push(domElementSubDocRoot);
   }


   public void endDocument() 
   {
   }

   /**
      Generate an Element, set its attributes 
      and append as a child to the parent Element at the top of the stack.
   */

   public void startElement(String namespace, String localName, String qName, Attributes attrs) 
   {
      Element domElementTemporary = domDocument.createElementNS(namespace, qName);

      //Handle the attributes
      int nattrs = attrs.getLength();
      for (int i = 0 ; i < nattrs ; i++) 
      {
         String strNamespaceURI = attrs.getURI( i );
         String strValue = attrs.getValue( i );
         String strQName = attrs.getQName( i );

         // A null or empty URI both mean "no namespace", so setAttributeNS is used only for real
         // namespace URIs.
         if (strNamespaceURI == null || strNamespaceURI.equals(""))
         {
            domElementTemporary.setAttribute(strQName, strValue);
         }
         else
         {
            domElementTemporary.setAttributeNS(strNamespaceURI, strQName, strValue);
         }
      }

      // Appending before pushing nests every later child under this element until its endElement
      // pops it.
      Node domNodeLastInStack = (Node) stackDomNodes.peek();
      domNodeLastInStack.appendChild(domElementTemporary);
      stackDomNodes.push(domElementTemporary);
   }

   public void endElement( String namespace, String localName, String qName )
   {
      // Pops without checking the name, so the tree is only correct for balanced SAX events.
      Node domNodeLastInStackActive = (Node) stackDomNodes.pop();
   }

   public void characters( char[] ch, int start, int length ) 
   {
      // Create a TextNode with the contents of the PCDATA, and 
      // add to the top of the stack.
      Text text = domDocument.createTextNode(new String(ch, start, length));
      // Each characters call adds a separate Text node, so one run of text split across calls
      // becomes adjacent Text nodes.
      Node domNodeLastInStack = (Node) stackDomNodes.peek();
      domNodeLastInStack.appendChild(text);
   }

   /**
    * Whitespace reported as ignorable never enters the DOM, so toSAX cannot replay it.
    */
   public void ignorableWhitespace( char[] ch, int start, int length )
   {
      // Do nothing.
   }

   /**
    * Processing instructions are dropped from the DOM and are absent from toSAX output.
    */
   public void processingInstruction( String target, String data )
   {
      // For the moment, ignore.
   }

   public void setDocumentLocator(Locator locator) 
   {
      // Ignored for the moment.
   }

   public void skippedEntity (String name) 
   {
      // Not needed by TLR Cascade.
   }

   public void startPrefixMapping (String prefix, String uri) 
   {
      // Not needed by TLR Cascade.
   }

   public void endPrefixMapping (String prefix) 
   {
      // Not needed by TLR Cascade.
   }
}
// ---- EOF ----
