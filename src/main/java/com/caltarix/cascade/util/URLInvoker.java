package com.caltarix.cascade.util;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpException;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.httpclient.methods.MultipartPostMethod;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.methods.multipart.FilePart;
import org.apache.commons.httpclient.methods.multipart.StringPart;

/**
 *
 * This class acts as a simple wrapper class around the methods provided by
 * the [Jakarta] <a href="http://jakarta.apache.org/commons/httpclient/">Commons HttpClient</a>
 * class.  CascadeUtil uses this to connect to the RESTful web service to obtain the
 * source files from Cascade.
 * 
 * <p>This class will perform an HTTP GET or POST (depending on the method called) on a
 * URL and will store the results internally such that the caller can obtain then as a
 * string, byte[], or stream via the appropriate "getXXX()" method.</p>
 *
 */

public class URLInvoker
{

    /** The client used to perform the GET or POST */
    private HttpClient client;
    
    /** The string value of the response to the GET or POST */
    private String responseBody;

    /** The bytes of the response to the GET or POST, as received */
    private byte[] responseBytes;
    
    /** The status code of the response to the GET or POST */
    private int statusCode;
    
    /** The status text of the response to the GET or POST */
    private String statusText;
    
    /** The stream value of the response to the GET or POST */
    private InputStream responseStream;

    /**
     * Creates an instance of an URLInvoker (and it's associated HttpClient)
     *
     */
    public URLInvoker()
    {
        super();
        // The fields are reset before the client exists, so a new instance reports status 0 and
        // null bodies until a request completes.
        init();
        // One HttpClient serves every request made through this instance, and each call's results
        // replace those of the previous call.
        client = new HttpClient();
    }
    
    /**
     * Reinitialize the instance variables
     *
     */
    private void init()
    {
        // Status 0 and null bodies mean no request has completed. Every execute method calls this
        // first, and again when it wraps a failure, so no result from an earlier call survives a
        // failed one.
        responseBody = null;
        responseBytes = null;
        responseStream = null;
        statusCode = 0;
        statusText = null;
    }

    /**
     * Perform a GET on the specified URL and store the results internally such that
     * the caller can obtain then as a string, byte[], or stream.  The string given
     * for the url is converted to a valid URL by this method.
     *
     * @param url The URL to perform the GET on
     * @throws UtilException All error conditions encountered here are wrapped in a UtilException
     */
    public void executeGetForURL(String url) throws UtilException
    {
        init();
        // A null url throws NullPointerException here, before the try, so it reaches the caller
        // unwrapped.
        GetMethod method = new GetMethod(url.toString());
        try
        {
            // A non-2xx status is not treated as an error here; the caller must check
            // getStatusCode().
            client.executeMethod(method);
            responseBytes = method.getResponseBody();
            responseBody = method.getResponseBodyAsString();
            statusCode = method.getStatusCode();
            statusText = method.getStatusText();
            // Only GET stores a stream, so after any POST getResponseBodyAsStream() returns null.
            responseStream = method.getResponseBodyAsStream();
        }
        catch (HttpException e)
        {
            init();
            throw new UtilException(e);
        }
        catch (IOException e)
        {
            init();
            throw new UtilException(e);
        }
        catch (Exception e)
        {
            // GET wraps runtime exceptions too, while the POST methods let them propagate
            // unwrapped.
            init();
            throw new UtilException(e);
        }
        finally
        {
            // Runs on success and on failure alike, so the connection is returned to the client
            // for reuse.
            method.releaseConnection();
        }
    }

    /**
     * Perform a POST on the specified URL and store the results internally such that the
     * caller can obtain then as a string, byte[], or stream.  The string given for the
     * url is converted to a valid URL by this method.  The POST sets the Content-type
     * header to "text/xml; charset=UTF-8".
     *
     * @param url The URL to perform the POST on
     * @param inputStream The stream to write to the URL
     * @throws UtilException All error conditions encountered here are wrapped in a UtilException
     */
    public void executePostForURL(String url, InputStream inputStream) throws UtilException
    {
        init();
        PostMethod method = new PostMethod(url.toString());
        try
        {
            method.setRequestBody(inputStream);
            // Every POST variant labels the body as UTF-8 XML, whatever the content actually is.
            method.setRequestHeader("Content-type","text/xml; charset=UTF-8");
            client.executeMethod(method);
            responseBytes = method.getResponseBody();
            responseBody = method.getResponseBodyAsString();
            statusCode = method.getStatusCode();
            statusText = method.getStatusText();
        }
        catch (HttpException e)
        {
            init();
            throw new UtilException(e);
        }
        catch (IOException e)
        {
            init();
            throw new UtilException(e);
        }
        finally
        {
            method.releaseConnection();
        }
    }

    /**
     * Perform a POST on the specified URL and store the results internally such that the
     * caller can obtain then as a string, byte[], or stream.  The string given for the
     * url is converted to a valid URL by this method.  The POST sets the Content-type
     * header to "text/xml; charset=UTF-8".
     *
     * @param url The URL to perform the POST on
     * @param body The string to write to the URL
     * @throws UtilException All error conditions encountered here are wrapped in a UtilException
     */
    public void executePostForURL(String url, String body) throws UtilException
    {
        init();
        PostMethod method = new PostMethod(url.toString());
        try
        {
            method.setRequestBody(body);
            method.setRequestHeader("Content-type","text/xml; charset=UTF-8");
            client.executeMethod(method);
            responseBytes = method.getResponseBody();
            responseBody = method.getResponseBodyAsString();
            statusCode = method.getStatusCode();
            statusText = method.getStatusText();
        }
        catch (HttpException e)
        {
            init();
            throw new UtilException(e);
        }
        catch (IOException e)
        {
            init();
            throw new UtilException(e);
        }
        finally
        {
            method.releaseConnection();
        }
    }

    /**
     * Perform (in multipart/form-data style) a POST on the specified URL and store the
     * results internally such that the caller can obtain then as a string, byte[], or stream.  The
     * string given for the url is converted to a valid URL by this method.  The POST sets the
     * Content-type header to "text/xml; charset=UTF-8".
     *
     * @param url The URL to perform the POST on
     * @param name The name associated with the stream being written
     * @param inputFile The file (as a stream) to write to the URL
     * @throws UtilException All error conditions encountered here are wrapped in a UtilException
     */
    public void executeMultipartPostForURL(String url, String name, File inputFile) throws UtilException
    {
    	init();
    	MultipartPostMethod method = new MultipartPostMethod(url.toString());
    	try
    	{
    		// A missing input file fails here with an IOException, which is wrapped below.
    		FilePart filePart = new FilePart(name, inputFile);
    		method.addPart(filePart);
    		method.setRequestHeader("Content-type","text/xml; charset=UTF-8");
    		client.executeMethod(method);
    		responseBytes = method.getResponseBody();
    		responseBody = method.getResponseBodyAsString();
    		statusCode = method.getStatusCode();
    		statusText = method.getStatusText();
    	}
    	catch (HttpException e)
    	{
    		init();
    		throw new UtilException(e);
    	}
    	catch (IOException e)
    	{
    		init();
    		throw new UtilException(e);
    	}
    	finally
    	{
    		method.releaseConnection();
    	}
    }

    /**
     * Perform (in multipart/form-data style) a POST on the specified URL and store the
     * results internally such that the caller can obtain then as a string, byte[], or stream.  The
     * string given for the url is converted to a valid URL by this method.  The POST sets the
     * Content-type header to "text/xml; charset=UTF-8".
     *
     * @param url The URL to perform the POST on
     * @param name The name associated with the stream being written
     * @param body The string to write to the URL
     * @throws UtilException All error conditions encountered here are wrapped in a UtilException
     */
    public void executeMultipartPostForURL(String url, String name, String body) throws UtilException
    {
    	init();
    	MultipartPostMethod method = new MultipartPostMethod(url.toString());
    	try
    	{
    		StringPart stringPart = new StringPart(name, body);
    		method.addPart(stringPart);
    		method.setRequestHeader("Content-type","text/xml; charset=UTF-8");
    		client.executeMethod(method);
    		responseBytes = method.getResponseBody();
    		responseBody = method.getResponseBodyAsString();
    		statusCode = method.getStatusCode();
    		statusText = method.getStatusText();
    	}
    	catch (HttpException e)
    	{
    		init();
    		throw new UtilException(e);
    	}
    	catch (IOException e)
    	{
    		init();
    		throw new UtilException(e);
    	}
    	finally
    	{
    		method.releaseConnection();
    	}
    }

    /**
     * Get the status code for the GET or POST
     *
     * @return The status code for the GET or POST
    */
    public int getStatusCode()
    {
         // This is 0 until a request completes, and 0 again after a request fails.
         return(statusCode);
    }
    
    /**
     * Get the status text for the GET or POST
     *
     * @return The status text for the GET or POST
    */
    public String getStatusText()
    {
        if (statusText != null)
        {
            return(statusText);
        }
        else
        {
          return(null);
        }
    }
    
    /**
     * Get the response body for the GET or POST  as a string
     *
     * @return The response body for the GET or POST as a string
     */
    public String getResponseBodyAsString()
    {
        if (responseBody != null)
        {
            return(responseBody);
        }
        else
        {
            return(null);
        }
    }
    
    /**
     * Get the response body for the GET or POST as a byte[]
     *
     * @return The response body for the GET or POST as a byte[]
     */
    public byte[] getResponseBody()
    {
        return(responseBytes);
    }
    
    /**
     * Get the response body for the GET or POST as an InputStream
     *
     * @return The response body for the GET or POST as an InputStream
     */
    public InputStream getResponseBodyAsStream()
    {
        // Null unless the last call was a successful GET.
        if (responseStream != null)
        {
            return(responseStream);
        }
        else
        {
            return(null);
        }
    }
}
