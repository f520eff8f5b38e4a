package com.caltarix.cascade.workflow;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.Properties;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.DirectoryScanner;
import org.apache.tools.ant.Location;
import org.apache.tools.ant.taskdefs.Ant;
import org.apache.tools.ant.types.FileSet;

/**
 * The TLRAntDriver is an Ant Task (meant to be executed by an Ant Script),
 * which acts as a driver device for performing workflow operations.
 * TLRAntDriver itself does no work except to select the workflow process
 * to perform on each Easel Batch Workflow Request XML file contained in a
 * file set.
 *
 *
 */

public class TLRAntDriver extends TLRBaseTask
{

  /** The set of all Easel Batch Workflow Request XML files */
  private FileSet fileSet = null;

  /** The name of the properties file mapping action requests to workflow process scripts */
  private String propertiesFile = null;

  /**
   * Creates an instance of a TLRAntDriver object
   *
   */
  public TLRAntDriver()
  {
    super();
  }

  /**
   * Does the actual selection of the workflow process script from the workflow properties file.
   *
   * @throws BuildException If any exceptions occur which intentionally halt execution of the workflow process
   */
  public void execute() throws BuildException
  {
    // Read the properties file mapping action types to workflow process scripts
    Properties workflowProps = new Properties();
    try (FileInputStream propsIn = new FileInputStream(propertiesFile))
    {
      // A missing or unreadable properties file stops the build before any request file is read.
      workflowProps.load(propsIn);
    }
    catch (IOException e)
    {
      logSevere(e.getMessage(), e);
      throw new BuildException(e);
    }

    // Iterate through files and process
    DirectoryScanner scanner = fileSet.getDirectoryScanner(this.getProject());
    // Paths are relative to the fileset base directory, and the full path is rebuilt below. A
    // nested fileset is required, because without one fileSet is null.
    String[] list = scanner.getIncludedFiles();
    for (int i = 0; i < list.length; i++)
    {
      try
      {
       // Loads the file into the static workflowRequest shared by every TLRBaseTask, which is how
       // the tasks in the called script see this request. Each request must be fully processed
       // before the next one is loaded.
       workflowRequest.loadRequest(new StringBuffer().append(scanner.getBasedir()).append(System.getProperty("file.separator")).append(list[i]).toString());
      }
      catch (WorkflowException e)
      {
        logSevere(e.getMessage(), e);
        // A request file that cannot be loaded stops the build, and the remaining files are not
        // processed.
        throw new BuildException(e);
      }

      // This uses the value of actionType to look up the workflow process
      // script in the properties file
      if (workflowProps.containsKey(workflowRequest.getRequestAction()))
      {
        // Call a separate Ant script to perform the named workflow process
        Ant callAnt = new Ant();
        // The property value names the Ant file to run for this action.
        callAnt.setAntfile(workflowProps.getProperty(workflowRequest.getRequestAction()));
        callAnt.setProject(this.getProject());
        callAnt.setLocation(new Location("TLRAntDriver.java"));
        // Passes this project's references to the child project that the Ant task creates.
        callAnt.setInheritRefs(true);
        // Runs synchronously, so the shared request stays current until the called script
        // finishes.
        callAnt.execute();
      }
      else
      {
        // This is an error condition - The actionType given in the
        // workflow request xml file is not found in the properties file
        logSevere(new StringBuffer().append("The Easel Batch Workflow Request XML file contains an \"actionType (").append(workflowRequest.getRequestAction()).append(") that is not found in the Workflow Properties file (").append(propertiesFile).append(")").toString(), new Exception());
      }
    }
  }

  /**
   * Set by Ant at runtime to indicate the location of the properties file
   * containing the mappings of action types to workflow process scripts
   *
   * @param propertiesFile The name of the properties file mapping action requests to workflow process scripts
   */
  public void setPropertiesFile(String propertiesFile)
  {
    this.propertiesFile = propertiesFile;
  }

  /**
   * Set by Ant at runtime to indicate the file set (of all Easel Batch Workflow Request XML files).
   *
   * @param fileSet The set of all Easel Batch Workflow Request XML files
   */
  public void addFileSet(FileSet fileSet)
  {
    this.fileSet = fileSet;
  }
}
