package com.norlelio.task.installer;

/**
 * Responsible for storing values that are used by the install process and for
 * internal navigation between the install steps.
 */
public class InstallerRouter {

    /**
     * These paths are under /WEB-INF, so the servlet container serves them only through a
     * server-side forward or include, never through a direct browser request.
     */
    public static final String WIZARD_RELOAD = "/WEB-INF/app/installer/wizardReload.jsp";  // Returns the user back to the first wizard.jsp (i.e. this forces the installer to reinitialize)
    public static final String WIZARD_WELCOME = "/WEB-INF/app/installer/wizardWelcome.jsp"; // Provides information on what may be necessary to perform a successful install
    public static final String WIZARD_INSTALL = "/WEB-INF/app/installer/wizardInstall.jsp"; // Handles the install process based on the user's information
    public static final String WIZARD_UPGRADE = "/WEB-INF/app/installer/wizardUpgrade.jsp"; // Handles the upgrade installation steps
    public static final String WIZARD_FINISH = "/WEB-INF/app/installer/wizardFinish.jsp";   // Handles closing out the installer

    public static final String WIZARD_USER_RESPONSE = "/WEB-INF/app/installer/wizardUserResponse.jsp";           // Handles gathering custom responses for internal installers
    public static final String WIZARD_DATABASE_DB_INFO = "/WEB-INF/app/installer/wizardDbInfo.jsp";              // Handles gathering the user's database information
    public static final String WIZARD_DATABASE_TEST = "/WEB-INF/app/installer/wizardDbTest.jsp";                 // Confirm the database information input by the user is correct (i.e. can connect).
    public static final String WIZARD_DATABASE_TYPE = "/WEB-INF/app/installer/wizardDbType.jsp";                 // Lists supported database types
    public static final String WIZARD_NEWER_VERSION = "/WEB-INF/app/installer/wizardNewerVersion.jsp";           // Provides details on why the installer cannot proceed due to the DB being a newer version
    public static final String WIZARD_OLDER_VERSION = "/WEB-INF/app/installer/wizardOlderVersion.jsp";           // Provides details on why the installer cannot proceed due to the DB being an older version
    public static final String WIZARD_CANNOT_PROCEED = "/WEB-INF/app/installer/wizardCannotProceed.jsp";         // Provides details on why the installer cannot proceed
    public static final String WIZARD_UNKNOWN_VERSION = "/WEB-INF/app/installer/wizardUnknownVersion.jsp";       // Provides details on why the installer cannot proceed due to version being unknown

}
