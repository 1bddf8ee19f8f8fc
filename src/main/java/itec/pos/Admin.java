/*
 * Command-line maintenance tool that opens a PosFactory on its single database URL argument and
 * runs the chosen steps in a fixed order. Info, listing and backup share one persistence manager;
 * then come update, apply-or-version, purge, user purge, garbage collection and
 * reorganize-or-reindex, each called on the factory. A status listener sends the factory's
 * messages to the commons-logging log. With a home directory, a backup is zipped (optionally
 * encrypted) into backup/latest, the previous latest is renamed to its timestamp, latest is copied
 * into a per-month folder, and expired daily and monthly folders are deleted.
 */
package itec.pos;

import gnu.getopt.Getopt;
import gnu.getopt.LongOpt;

import itec.util.Files;
import itec.util.incident.StatusListener;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.zip.ZipOutputStream;

import javax.crypto.Cipher;
import javax.crypto.CipherOutputStream;
import javax.jdo.Extent;
import javax.jdo.PersistenceManagerFactory;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class Admin {
    /**
     * System property names that hyperionBackup parses for how many days of daily folders and
     * months of monthly folders to keep; the defaults are 30 and 6.
     */
    public static final String BACKUP_KEEP_DAYS="hyp.backup.keep";
    public static final String BACKUP_KEEP_MONTHS="hyp.backup.keep.months";

    Log logger=LogFactory.getLog(Admin.class);
    /**
     * Used for option codes the switch doesn't handle and for a wrong count of non-option
     * arguments; the exit status is 1, unlike -h which exits with 0.
     */
    protected void fatalUsage() {
        usage();
        System.exit(1);
    }

    /**
     * Receives every option code that run's switch doesn't match, including the code Getopt
     * returns for an unknown option; this version treats all of them as usage errors.
     */
    protected void handleOption(int opt) {
        fatalUsage();
    }

    protected void usage() {
        System.err.println("Usage: java itec.hyp.POETAdmin [options] <databaseurl>");
        System.err.println("<databaseurl> is a POET database URL.");
        System.err.println("For database files to be found for hot backups, URL must ");
        System.err.println("contain the actual name of the server or localhost or LOCAL. ");
        System.err.println("Options:");
        System.err.println(" -t,--trace                - Turn on tracing");
        System.err.println(" -h,--help                 - Print help and exit");
        System.err.println(" -g,--gc                   - Garbage collect");
        System.err.println(" -o,--organize             - Reorganize the database");
        System.err.println(" -u,--update               - Update the database to match the schema");
        System.err.println(" -r,--reindex              - Update the indexes");
        System.err.println(" -v,--versionAll           - Update all objects to the latest version");
        System.err.println(" -i,--info                 - Dump database info");
        System.err.println(" -l,--list                 - List all objects");
        System.err.println(" -a,--applyupdates         - Apply programmatic updates to the database");
        System.err.println(" -p,--purge                - Purge database of unreleased and old data");
        System.err.println(" -b,--backup <directory>   - Make a backup of the database in directory");
        System.err.println(" -k,--keep <hyperion_home> - Make a backup assuming standard hyperion setup");
        System.err.println("                             Will do hot backup if server is up");
        System.err.println("                             Combine with --backup to specify backup directory");
        System.err.println(" -s,--save <hyperion_home> - Same as keep except allows hot backup only");
        System.err.println(" -q,--purgeUser            - Purge all users from the database");
        System.err.println(" -e,--encrypt                 - Encrypt the database file");
        System.err.println(" -c,--password <password>     - Password Phrase");
    }

    public static void main(String[] argv) throws Throwable {
        new Admin().run(argv);
    }

    /**
     * Set by -o; when true, run reorganizes and skips reindexing even if -r was also given.
     */
    protected boolean reorg=false;

    /**
     * The second LongOpt argument is 0 for options with no value and 1 for those that need one
     * (save, keep, backup, password); the last argument is the code getopt returns and run's
     * switch matches.
     */
    protected LongOpt[] getOpts() {
        return new LongOpt[] {
                new LongOpt("help",0,null,'h'),
                new LongOpt("trace",0,null,'t'),
                new LongOpt("gc",0,null,'g'),
                new LongOpt("organize",0,null,'o'),
                new LongOpt("update",0,null,'u'),
                new LongOpt("reindex",0,null,'r'),
                new LongOpt("versionAll",0,null,'v'),
                new LongOpt("list",0,null,'l'),
                new LongOpt("info",0,null,'i'),
                new LongOpt("applyupdates",0,null,'a'),
                new LongOpt("purge",0,null,'p'),
                new LongOpt("save",1,null,'s'),
                new LongOpt("keep",1,null,'k'),
                new LongOpt("backup",1,null,'b'),
                new LongOpt("purgeUser",0,null,'q'),
                new LongOpt("encrypt",0,null,'e'),
                new LongOpt("password",1,null,'c')
        };
    }

    protected void run(String[] argv) throws Throwable {
        String backupDir = null;
        String hyperionHome = null;
        String password=null;
        boolean gc = false;
        boolean update = false;
        boolean reindex = false;
        boolean list = false;
        boolean versionAll = false;
        boolean info = false;
        boolean save = false;
        boolean apply = false;
        boolean purge = false;
        boolean purgeUser = false;
        boolean encrypt=false;
        // The short-option string holds the one-letter forms of the LongOpt table. The final true
        // lets longer single-dash forms be matched as long options.
        Getopt getopt = new Getopt("itec.hyp.POETAdmin",argv,"htgourvilapqeb:k:s:c:",getOpts(),true);
        int opt;
        while ((opt = getopt.getopt()) != -1) {
            switch (opt) {
                case 'e':
                    encrypt=true;
                    break;
                case 'a' : apply = true; break;
                case 'b' : backupDir = getopt.getOptarg(); break;
                case 'c' : password=getopt.getOptarg();break;
                // -s sets save and then falls through to the -k handling, so both record the home
                // directory; save later stops run from falling back to a direct file copy when the
                // hot backup fails.
                case 's' : save = true; ; // FALL THROUGH
                case 'k' :
                    hyperionHome = getopt.getOptarg();
                    // Either order of -b and -k ends with -b's directory: an earlier -b isn't
                    // overwritten here, and a later -b replaces this default.
                    if (backupDir == null) backupDir = hyperionHome;
                    break;
                case 'g' : gc = true; break;
                case 'h' : usage(); System.exit(0); break;
                case 'i' : info = true; break;
                case 'l' : list = true; break;
                case 'o' : reorg = true; break;
                case 'p' : purge = true; break;
                case 'q' : purgeUser = true; break;
                case 'r' : reindex = true; break;
                // Class.forName loads and initializes the class and nothing else is done with it;
                // if the class is absent only a warning is logged and parsing goes on.
                case 't' : try {Class.forName("itec.util.logging.TraceConfig");} catch (ClassNotFoundException t) {logger.warn("Can't configure trace logging",t);} break;
                case 'u' : update = true; break;
                case 'v' : versionAll = true; break;
                default: handleOption(opt);
            }
        }
        int next = getopt.getOptind();
        // Exactly one argument must remain after the options, the database URL; for argv
        // {"-g","url"} optind is 1, and 1+1 equals the length 2, so it passes.
        if (next + 1 !=argv.length) fatalUsage();
        PosFactory pmf =
                PosFactory.getPersistenceManagerFactory(argv[next]);
        // starting and done forward to info, which drops null or empty messages; progress messages
        // are ignored, warnings log at warn and both error forms log at fatal.
        pmf.addStatusListener(
                new StatusListener() {
                    @Override
                    public void starting(Object src, String msg, int first, int last) {
                        info(src,msg);
                    }

                    @Override
                    public void progress(Object src, String msg, int arg) {
                    }

                    @Override
                    public void info(Object src, String msg) {
                        if (msg == null || msg.length() <= 0) return;
                        logger.info(msg);
                    }

                    @Override
                    public void done(Object src, String msg) {
                        info(src,msg);
                    }

                    @Override
                    public void warning(Object src, String msg) {
                        logger.warn(msg);
                    }

                    @Override
                    public void error(Object src, String msg) {
                        logger.fatal(msg);
                    }

                    @Override
                    public void error(Object src, String msg, Throwable err) {
                        logger.fatal(msg,err);
                    }
                }
        );
        try {
            // A persistence manager is opened only when info, list or backup needs one; the later
            // steps work on the factory alone.
            if (info || list || backupDir != null) {
                boolean startedBackup = false;
                Pos pm = null;
                try {
                    pm = (Pos)pmf.getPersistenceManager();
                    if (info) {
                        pm.getInfo().list(System.out);
                    }
                    if (list) {
                        try {
                            // The listing runs inside a transaction that the finally block rolls
                            // back, so the database is only read.
                            pm.currentTransaction().begin();
                            // An extent of Object with subclasses included covers every persistent
                            // object, and the loop prints each one and then the count.
                            Extent e = pm.getExtent(Object.class, true);
                            Iterator it = e.iterator();
                            int len = 0;
                            while (it.hasNext()) {
                                System.out.println(it.next());
                                len++;
                            }
                            System.out.println(len + " objects");
                        } finally {
                            pm.currentTransaction().rollback();
                        }
                    }
                    try {
                        if (backupDir != null) {
                            // getAllDatabaseFiles runs before beginExternalBackup, and
                            // startedBackup is set only after the begin returns, so the finally
                            // block ends a backup only when one was started.
                            File[] dbfiles = pm.getAllDatabaseFiles();
                            File bdir = new File(backupDir);
                            pm.beginExternalBackup();
                            startedBackup = true;
                            for (int i=0;i<dbfiles.length;i++) {
                                logger.info("Backing up "+dbfiles[i]);
                            }
                            // Without a home directory each database file is copied recursively
                            // into the backup directory; with one, hyperionBackup builds the
                            // rotating zip layout under that directory.
                            if (hyperionHome == null) {
                                for (int i=0; i<dbfiles.length; ++i) {
                                    Files.recursiveCopy(dbfiles[i],bdir);
                                }
                            } else {
                                hyperionBackup(dbfiles,bdir,encrypt,password);
                            }
                            logger.info("Backup successful.");
                        }
                    } catch (Throwable t) {
                        // Any failure in the hot backup, including opening the file list or
                        // starting the backup, is rethrown when -s was given or no home directory
                        // is set. Otherwise the vData and vSchema folders under the home directory
                        // are zipped instead, into backupDir, which can differ from the home
                        // directory.
                        if (save || hyperionHome == null) throw t;
                        logger.warn("Problem with hot backup. Trying direct file copy from "+hyperionHome+".",t);
                        hyperionBackup(
                                new File[]{
                                        new File(hyperionHome,"vData"),
                                        new File(hyperionHome,"vSchema")
                                },
                                new File(backupDir),encrypt,password
                        );
                        logger.info("Backup successful.");
                    }
                } finally {
                    // Failures while ending the backup or closing the manager are swallowed here.
                    if (startedBackup)  try {
                        pm.endExternalBackup();
                    } catch (Throwable t) {}
                    try {pm.close();} catch (Exception e) {}
                }
            }
            // Factory-level steps run in this fixed order whatever the order of the options on the
            // command line.
            if (update) {
                logger.info("Updating");
                pmf.update();
            }
            // -a takes precedence over -v: when both are given only applyUpdates runs.
            if (apply) {
                applyUpdates(pmf);
            } else if (versionAll) {
                logger.info("Versioning");
                pmf.versionAll();
            }
            if (purge) {
                purge(pmf);
            }
            if (purgeUser)  {
                purgeUser(pmf);
            }
            if (gc) {
                logger.info("Garbage Collecting");
                pmf.garbageCollection();
            }

            if (reorg) {
                logger.info("Reorganizing");
                pmf.reorganize();
            } else if (reindex) {
                logger.info("Reindexing");
                pmf.reindex();
            }
        } catch (Throwable t) {
            logger.fatal(t.getMessage(),t);
            throw t;
        }
    }

    /**
     * Produces 16-character stamps such as yyyy.MM.dd.HH.mm; daily folders get these names, and
     * the first seven characters name the monthly folder, which the pruning loop tells apart by
     * name length.
     */
    private SimpleDateFormat dformat = new SimpleDateFormat("yyyy.MM.dd.HH.mm");
    public void hyperionBackup(File[] dbfiles, File home,boolean encrypt,String password) throws IOException {

        File backup = new File(home,"backup");
        File prev = new File(backup,"latest");
        // If a previous latest exists it is renamed to its own stamp; any folder already holding
        // that name is deleted first so renameTo can succeed, and a failed rename aborts the
        // backup with an IOException.
        if (prev.exists()) {
            File mt = new File(backup,readStamp(prev));
            Files.recursiveDelete(mt);
            if (! prev.renameTo(mt)) {
                throw new IOException("Couldn't move "+prev+" to "+mt);
            }
        }
        prev.mkdirs();
        // With no database files no zip is written, and latest holds only the timestamp file.
        if (dbfiles.length > 0) {
            ZipOutputStream zOut=null;
            // In both branches the first file is passed to startZip or added right after it, which
            // is why the loop below starts at index 1.
            if (!encrypt)
                zOut = Files.startZip(dbfiles[0], new File(prev,"db.zip"), -1);
            else {
                logger.info("Starting database file encryption.");
                zOut = Files.startZip(
                        new CipherOutputStream(
                                new FileOutputStream(new File(prev,"db.zip.enc")),
                                Files.getCipher(password, Cipher.ENCRYPT_MODE)),
                        -1);
                Files.addToZip(dbfiles[0],zOut);
                logger.info("Database encryption done.");
            }
            for (int i=1; i<dbfiles.length; ++i) {
                Files.addToZip(dbfiles[i],zOut);
            }
            zOut.close();
        }
        // This stamp is what readStamp reads on the next run to name the folder latest is renamed
        // to.
        PrintWriter pw = new PrintWriter(new FileWriter(new File(prev,"timestamp")));
        String formattedCurrentTime = dformat.format(new Date());
        pw.println(formattedCurrentTime);
        pw.close();
        int keepDays=30;
        int keepMonths=6;
        // Both values are parsed in one try: a missing or bad days property (parseInt of null
        // throws) leaves both at their defaults even if months is set, while a bad months value
        // keeps the parsed days and 6 months.
        try {
            keepDays=Integer.parseInt(System.getProperty(BACKUP_KEEP_DAYS));
            keepMonths=Integer.parseInt(System.getProperty(BACKUP_KEEP_MONTHS));
        }
        catch(Exception ex){
            logger.info("Taking default days and months for backup");
        }
        // Implementing keeping latest days data and month backups
        File[] files = backup.listFiles();
        GregorianCalendar dailyBackupEarliest=new GregorianCalendar();
        dailyBackupEarliest.add(GregorianCalendar.DATE,-keepDays);
        GregorianCalendar monthlyBackupEarliest=new GregorianCalendar();
        monthlyBackupEarliest.add(GregorianCalendar.MONTH,-keepMonths);

        // now copy the latest one to the archive
        File months=new File(backup.getAbsolutePath(), formattedCurrentTime.substring(0,7));
        Files.recursiveDelete(months);
        File latestFiles[] = prev.listFiles();
        for (int i=0;i<latestFiles.length;i++) {
            Files.recursiveCopy(latestFiles[i],months);
        }
        Calendar archiveTimestamp=Calendar.getInstance();
        // Only directories are checked. Names longer than seven characters are daily folders,
        // checked against now minus keepDays; shorter names are checked against now minus
        // keepMonths. That includes latest (six characters), whose fresh timestamp keeps it from
        // being deleted.
        for (int i=0;i<files.length;i++) {
            if (!files[i].isFile()) {
                archiveTimestamp.setTime(readTimestamp(files[i]));
                if (files[i].getName().length()>7) {
                    // daily backups
                    if (dailyBackupEarliest.after(archiveTimestamp)) {
                        Files.recursiveDelete(files[i]);
                    }
                }
                else {
                    // month backups
                    if (monthlyBackupEarliest.after(archiveTimestamp)) {
                        Files.recursiveDelete(files[i]);
                    }

                }
            }
        }
    }

    /**
     * Returns the first line of the folder's timestamp file if it parses with dformat; if the file
     * is missing, unreadable or unparseable, it returns the folder's last-modified time in the
     * same format.
     */
    private String readStamp(File dir) {
        File tstamp = new File(dir,"timestamp");
        String ts[] = new String[1];
        ts[0] = null;
        if (tstamp.exists()) {
            try {
                FileReader f = new FileReader(tstamp);
                ts[0] = (new BufferedReader(f)).readLine();
                f.close();
            } catch (IOException e) {
            }
            try {
                if (ts[0] != null) dformat.parse(ts[0]);
            } catch (ParseException pe) {
                ts[0] = null;
            }
        }
        if (ts[0] == null) ts[0] = dformat.format(new Date(dir.lastModified()));
        return ts[0];
    }

    /**
     * Tries the timestamp file first, then the folder name parsed as a stamp (which works for
     * daily folder names), and last the folder's modification time, logging a warning at each step
     * that fails.
     */
    private Date readTimestamp(File dir) {
        File tstamp = new File(dir,"timestamp");
        if (tstamp.exists()) {
            try {
                FileReader f = new FileReader(tstamp);
                String line = (new BufferedReader(f)).readLine();
                Date ts = line == null ? null : dformat.parse(line);
                f.close();
                if (ts != null) return ts;
            } catch (ParseException e) {
                logger.warn("Failed to read time stamp.",e);
            } catch (IOException e) {
                logger.warn("Failed to read time");
            }
        }
        try {
            return dformat.parse(dir.getName());
        } catch (ParseException pe) {
            logger.warn("Failed to read time stamp.",pe);
            return new Date(dir.lastModified());
        }
    }


    /**
     * This version rejects -p with IllegalArgumentException, which run logs at fatal and rethrows
     * after the earlier steps have already run.
     */
    public void purge(PersistenceManagerFactory pmf) throws Exception {
        throw new IllegalArgumentException("purge not implemented");
    }


    /**
     * This version rejects -a the same way; since -a takes precedence, -v doesn't run either when
     * both are given.
     */
    public void applyUpdates(PosFactory pmf) throws Exception {
        throw new IllegalArgumentException("applyUpdates not implemented");
    }

    /**
     * This version rejects -q with IllegalArgumentException, which run logs and rethrows before
     * garbage collection or reorganizing run.
     */
    public void purgeUser(PersistenceManagerFactory pmf) throws Exception {
        throw new IllegalArgumentException("purge not implemented");
    }

}
