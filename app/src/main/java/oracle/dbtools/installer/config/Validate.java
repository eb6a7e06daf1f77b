/*
 * Implements the "validate" command-line command, which checks a database's settings for
 * container/pluggable set-up. execute gathers installer parameters from the war and the command
 * options, then picks a database: either a named "_pu" configuration or one set up through the
 * console. getValidateParams connects as a privileged user, fills in the validation parameters and
 * reports whether the installer should run. Installer.process then runs, but only for validate
 * installer types. A parameter file written by sqldev is deleted at the end.
 */
package oracle.dbtools.installer.config;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.sql.Connection;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Named;

import oracle.dbtools.common.config.MutableConfigurations;
import oracle.dbtools.common.install.InstallerException;
import oracle.dbtools.common.util.Closeables;
import oracle.dbtools.common.util.Console;
import oracle.dbtools.common.util.Files;
import oracle.dbtools.plugin.api.logging.Log;
import oracle.dbtools.common.util.NullOrEmpty;
import oracle.dbtools.installer.Installer;
import oracle.dbtools.plugin.api.cmdline.CommandProvider;
import oracle.dbtools.plugin.api.cmdline.annotations.Command;
import oracle.dbtools.plugin.api.cmdline.annotations.Option;
import oracle.dbtools.plugin.api.conf.Configuration;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.i18n.annotations.TranslatableText;

/**
 * A provider to validate settings for cdb/pdb set up operations.
 */
@Provides
@Command(name = "validate", description = @TranslatableText(type=SetupMessages.class, id="VALIDATE_DESCR"),
options = {
    @Option(name = "database", description =
        @TranslatableText(type=SetupMessages.class, id="VALIDATE_DB_OPTION")),
    @Option(name = "parameterFile", description =
    @TranslatableText(type=SetupMessages.class, id="PARAMETERFILE")),
    @Option(name = "logDir", description =
    	@TranslatableText(type=SetupMessages.class, id="INSTALL_LOGDIR")),
    @Option(name = "silent", hasArgument=false, description =
        @TranslatableText(type=SetupMessages.class, id="SILENT_OPTION"))
})
public class Validate implements CommandProvider {

    @Inject
	Validate(final MutableConfigurations confs, @Named("war") final Path war) {
		this.confs = confs;
		this.war = war;
	}
	
    @Override
	public void execute(final Map<String, Object> values) throws Exception {

		final String confName = (String) values.get("database");
		
		final String paramFile = (String)values.get("parameterFile");
		// installParams is a mutable map that later steps both read and extend, so the puts below
		// must come before the connection and installer calls that consume them.
		final  Map<String, String> installParams = SetupUtils.getInstallerParameters(war, values);

    	boolean silentMode = false;
    	boolean isSQLDevCreator = false;

    	// A parameter file created by sqldev forces a simple install type and marks the file for
    	// deletion once execute finishes normally.
    	if ("sqldev".equals(installParams.get("file.creator"))) {
    		isSQLDevCreator = true;
            installParams.put("install.type", "install.simple");
    	}    	
    	silentMode = InstallParams.isSilentMode(installParams);
    	// In silent mode ORDS is added automatically
    	if (silentMode) {
        	installParams.put("rest.services.ords.add", "true");
    	}
    	
        final Console console = Console.instance(); 
        
		// conf stays null when no database configuration is named
		Configuration conf=null;
        if (confName != null) {  
	        // The configuration name is lowercased and suffixed, so "--database Sales" looks up
	        // "sales_pu"; an unknown name fails here before any connection is tried.
	        final String puConfName = confName.toLowerCase()+"_pu";
        	conf = confs.get(puConfName);
            if (conf == null) {                    			
            	throw new InstallerException(SetupMessages.format("ERR_INVALID_DBCONFIG",confName, puConfName));
            }

        } else {
        	// Pick the connection unless a bequeath connect is requested
        	if (!Boolean.valueOf(installParams.get("bequeath.connect"))) {
        		// With no named configuration, connection details are gathered into installParams
        		// via the console (prompting unless silent); a bequeath connect skips this step
        		// entirely.
        		SetupDBConn.databaseConf(console, installParams, silentMode);
        	}
        }

		if (getValidateParams(console, installParams, conf)) {
			
	    	String installerType =installParams.get("installer");			 
	    	// Any other installer value left by getValidateParams, such as "skip", ends the
	    	// command without running the installer.
	    	if ("cdb.validate".equals(installerType)
	    		|| "validate".equals(installerType)) {

		    	try {
					Installer.process(war, installParams);
				} catch (Exception e) {
					// InstallerException passes through unchanged; any other exception is wrapped
					// so callers only see InstallerException.
					if (e instanceof InstallerException) {
						throw e;
					}
					throw new InstallerException(e);
				}
	    	}
		}
				
    	//
    	// Clean up if sqldev was creator of the parameter file
    	//
    	if (isSQLDevCreator) {
    		// Deletion is reached only when nothing above threw, so a failed run leaves the file
    		// in place.
    		cleanup(paramFile);
    	}
	}

	private boolean getValidateParams(final Console console, final Map<String, String> installParams,
			final Configuration conf) throws Exception {

		boolean retValue = false;
		Connection conn = null;

		try {
			// The overload is chosen by whether a named configuration was resolved; both ask for a
			// privileged user connection.
			conn = (conf == null) ?
                UserConnect.privilegedUserConnect(console, installParams, true)
                : UserConnect.privilegedUserConnect(console, installParams, conf, true);
                
			// An installer value of "skip" already present means no parameters are retrieved and
			// false is returned.
			if ((conn != null) && !"skip".equals(installParams.get("installer"))) {
				CdbPdbSetup.retrieveValidateParams(conn, installParams);
				// retrieveValidateParams may reset "installer"; the result is true only if it ends
				// non-empty and not "skip".
				if (!NullOrEmpty.nullOrEmpty(installParams.get("installer")) 
				        && !installParams.get("installer").equals(
				            "skip")) {						
					retValue = true;
				}
			} else {
				LOG.fine("Could not get connect to user: "
						+ installParams.get("sys.user") + " url: "
						+ UserConnect.getDBUrl(installParams));
			}

		} catch (Exception e) {
				LOG.warning(e.getLocalizedMessage());
				if (e instanceof InstallerException) {
					throw e;
				}
				throw new InstallerException(e);
		} finally {
			// Runs whether retrieval succeeds or throws, so the privileged connection is released
			// before execute goes on to run the installer.
			Closeables.close(conn);
		}

		return retValue;
	}	
		
	private void cleanup(final String filename) throws IOException {
		// delete the temp sql param file: filename
		final File sqldevFile = Files.file(filename);
		if(sqldevFile.exists()) {
			sqldevFile.delete();
		}
	}
	
    private static final Log LOG = Log.get(Validate.class);    
    private final MutableConfigurations confs;
    private final Path war;
}
