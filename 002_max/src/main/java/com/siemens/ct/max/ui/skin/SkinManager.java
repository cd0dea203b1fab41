package com.siemens.ct.max.ui.skin;

import com.siemens.ct.max.AppSettings;
import com.siemens.ct.max.controller.Settings;
import com.siemens.ct.max.io.MediaTypes;
import com.siemens.ct.max.io.ResourceArchive;
import com.siemens.ct.max.ui.MainCanvas;
import com.siemens.ct.max.xml.BmaskFormat;
import com.siemens.mp.io.file.FileConnection;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.lcdui.Image;

/**
 * Manages the Max skins.
 */
public class SkinManager {

    // The current active skin
    private static SkinBase currentSkin;
    // The names of existing skins
    private static String[] skinNames;
    // The current skin's name
    private static String currentSkinName;
    // The parts of the Standard-Skin property: name, folder and label
    private static String standardSkinName, standardSkinPath, standardSkinLabel;
    //  Specifies whether the standard skin folder has been found or not.
    private static boolean standardFound = false;
    // The name of the built-in Hugo skin
    private static String defaultSkin = "Hugo outdoor";
    // The folder of the built-in Hugo skin
    private static String hugoSkinDir = "skin-132x176-hugo2";
    /**
     * The first skin that was set
     */
    private static String initialSkinName;
    /**
     * Whether the Standard-Skin property has been read.
     */
    private static boolean defaultsLoaded;
    private static boolean skinListStale;

    /**
     * Reads the Standard-Skin property ("name, folder, label") once.
     */
    public static void loadStandardSkin() {
        if (!defaultsLoaded) {
            String standardSkin = Settings.getLocalizedAppProperty("Standard-Skin");
            if (standardSkin != null) {
                int i = standardSkin.indexOf(",");
                // Expects exactly "name, folder, label"; with fewer than two commas indexOf gives
                // -1 and substring throws.
                standardSkinName = standardSkin.substring(0, i).trim();
                int j = standardSkin.indexOf(",", i + 1);
                standardSkinPath = standardSkin.substring(i + 1, j).trim();
                standardSkinLabel = standardSkin.substring(++j).trim();
            }
            // The flag is set even when the property is missing, so the lookup happens only once
            // per run.
            defaultsLoaded = true;
        }
    }

    /**
     * Search for the skin folders and return the names of the skins supported.
     *
     * @return array with the names of the available skins
     */
    public static String[] listSkins() {

        // The cached list is reused until deleting or resetting a skin sets skinListStale.
        if (skinNames != null && !skinListStale) {
            return skinNames;
        }
        Vector v = new Vector();

        SkinLoader.clearSkins();

        int stdIndex = -1;

        try {

            FileConnection fileConn = null;
            String url = AppSettings.basePath + "skin" + "/";

            fileConn = (FileConnection) Connector.open(url);

            Enumeration e = fileConn.list();
            String d;

            while (e.hasMoreElements()) {
                d = (String) e.nextElement();
                if (d.endsWith("/")) {
                    d = d.substring(0, d.length() - 1);
                }

                if (d.equals(hugoSkinDir)) {
                    // The Hugo folder is listed under its display name and may still be added
                    // again below if it holds a skin file.
                    v.addElement(defaultSkin);
                }

                if (d.equals(standardSkinPath)) {
                    v.addElement("standard");
                    // The index is remembered so the standard skin can be moved to position 2 of
                    // the result.
                    stdIndex = v.size() - 1;
                } else {

                    // Search for the skin file
                    findThemeFile(v, d);


                }

            }
            fileConn.close();

            // Two extra slots hold the fixed entries "theme" and "minimal".
            skinNames = new String[v.size() + 2];
            // Entries 0 and 1 are always "theme" and "minimal"
            skinNames[0] = "theme";
            skinNames[1] = "minimal";

            int offset = 2;

            // The standard skin follows directly after them
            if (stdIndex != -1) {
                skinNames[2] = (String) v.elementAt(stdIndex);
                v.removeElementAt(stdIndex);
                offset++;
            }

            for (int i = 0; i < v.size(); i++) {
                skinNames[offset++] = (String) v.elementAt(i);
            }

        } catch (Exception e) {
            // Any failure, including a missing skin folder, leaves only the two fixed entries.
            skinNames = new String[]{"theme", "minimal"};
        }

        if (stdIndex != -1) {
            standardFound = true;
        }

        skinListStale = false;

        return skinNames;
    }

    /**
     * Looks for a skin file in the skin folder dirName, registers it and adds the skin name to fileNames
     *
     * @param fileNames the list to add the skin name to, may be null
     * @param dirName   the name of the skin folder
     * @return the name of the skin file found, or null
     * @throws java.io.IOException failed to read the directory
     */
    private static String findThemeFile(Vector fileNames, String dirName) throws IOException {
        if (dirName == null) {
            return null;
        }
        String name = dirName;

        if (name.endsWith("/")) {
            name = name.substring(0, name.length() - 1);
        }
        String path = "skin/" + dirName;
        FileConnection conn = (FileConnection) Connector.open(AppSettings.basePath + path);

        try {
            if (conn.isDirectory()) {
                Enumeration files = conn.list();
                while (files.hasMoreElements()) {
                    String fileName = (String) files.nextElement();
                    // Only the first file with the mask extension in the folder is registered.
                    if (fileName.endsWith(new BmaskFormat().getName())) {
                        SkinLoader.registerSkin(name, fileName);
                        if (fileNames != null) {
                            fileNames.addElement(name);
                        }
                        return fileName;
                    }
                }
            }
            return null;
        } finally {
            conn.close();
        }
    }


    public static boolean isStandardFound() {
        return standardFound;
    }


    /**
     * Returns the resource id for the given uri
     *
     * @param uri the uri
     * @return the id (320 by default)
     */
    public static int getResourceIdForUri(String uri) {

        if (uri.equals("skin://speak")) {
            return 320;
        }
        if (uri.equals("skin://idle")) {
            return 330;
        }
        if (uri.equals("skin://appear")) {
            return 300;
        }
        if (uri.equals("skin://disappear")) {
            return 310;
        }
        if (uri.equals("skin://happy")) {
            return 340;
        }
        if (uri.equals("skin://unhappy")) {
            return 345;
        }
        if (uri.equals("skin://laugh")) {
            return 350;
        }
        if (uri.equals("skin://download")) {
            return 360;
        }

        // Unknown uris fall back to the speak resource id, 320.
        return 320;
    }


    /**
     * Returns the current active skin
     *
     * @return the current skin
     */
    public static SkinBase getCurrentSkin() {

        if (currentSkin == null) {
            String skinName = AppSettings.readSetting("max:skin");
            // A missing setting gives null, which setSkin treats as the minimal skin.
            setSkin(skinName);
        }

        return currentSkin;
    }


    /**
     * Sets the desired skin to be the current one
     *
     * @param skinName the name of the skin that will be set as current
     */

    public static void setSkin(String skinName) {
        loadStandardSkin();
        if (currentSkin != null) {
            // The old skin's sound listeners are released before it is replaced.
            currentSkin.releaseListeners();
        }
        currentSkin = null;

        currentSkinName = skinName;
        boolean isTheme = false;

        if (currentSkinName == null) {
            // Only the name changes here; currentSkin stays null until the fallback below creates
            // the minimal skin.
            currentSkinName = "minimal";
        } else if (currentSkinName.equals("minimal")) {
            useMinimalSkin();
        } else if (currentSkinName.equals(AppSettings.getString(92)) ||
                currentSkinName.equals(standardSkinName)) {

            currentSkinName = "standard";

        } else if (currentSkinName.equals(AppSettings.getString(112))) {
            currentSkinName = "theme";
        }

        if (currentSkinName.equals("theme")) {
            String vendorName = System.getProperty("com.siemens.mp.theme");
            if (vendorName == null) {
                // Without a device theme property the standard skin is used instead.
                currentSkinName = "standard";
            }
            final String sieName = "siemens mobile";
            if (sieName.equalsIgnoreCase(vendorName)) {
                vendorName = "Siemens Mobile";
            }
            isTheme = true;
            if (currentSkinName.equals("theme")) {
                // A null vendor name is never assigned here, because the name was already changed
                // to "standard" above.
                currentSkinName = vendorName;
            }
        }

        String hugoPath = null;
        // The standard skin resolves to its folder name, or falls back to minimal if that folder
        // is missing.
        if (currentSkinName.equals("standard")) {

            if (standardSkinPath != null && skinExists(standardSkinPath)) {
                currentSkinName = standardSkinPath;
            } else {
                useMinimalSkin();
                currentSkinName = "standard";
            }

        } else if (currentSkinName.equalsIgnoreCase(defaultSkin) && skinExists(hugoSkinDir)) {

            currentSkin = new Hugo2Skin();

            hugoPath = hugoSkinDir;
            currentSkinName = defaultSkin;

        }

        if (hugoPath != null && currentSkin != null) {
            currentSkin.setPaths("skin/" + hugoSkinDir + "/sounds");
        }

        // Any other name is loaded from a mask file: first the registered one, then the "mask"
        // setting, then a search of the skin folder.
        if (currentSkin == null) {

            String maskUrl = SkinLoader.findSkin(currentSkinName);

            if (maskUrl == null) {
                maskUrl = AppSettings.readSetting("mask");
            }
            if (maskUrl == null) {
                try {
                    maskUrl = findThemeFile(null, currentSkinName);
                } catch (IOException ioe) {
                }
            }


            if (maskUrl != null) {
                // Registration into the skin list
                SkinLoader.registerSkin(currentSkinName, maskUrl);
                final SkinLoader loader = SkinLoader.getInstance();
                // If loading fails, currentSkin stays null and the minimal skin is used below.
                if (loader.load(currentSkinName))
                {
                    currentSkin = loader;
                }
            }
        }

        if (currentSkin == null) {
            useMinimalSkin();
        }


        if (standardSkinPath != null && currentSkinName.equals(standardSkinPath)) {
            // The standard skin's folder is shown and saved as "standard", not as its path.
            currentSkinName = "standard";
        }
        if (initialSkinName == null) {
            initialSkinName = currentSkinName;
        }
        
        if (isTheme) {
            // A theme skin is saved as "theme" so the device theme is looked up again on the next
            // start.
            AppSettings.putAndSave("max:skin", "theme");
        } else {
            AppSettings.putAndSave("max:skin", currentSkinName);
        }


    }

    private static void useMinimalSkin()
    {
        currentSkinName = "minimal";
        currentSkin = new MinimalSkin();
    }
    /**
     * Deletes the given skin file.
     *
     * @param maskName the name of the skin file
     * @return whether the operation worked
     */
    public static boolean deleteSkinFile(String maskName) {
        final String dir = MediaTypes.getFolderForMime("application/vnd.mask");

        // If no folder is set for the mask type, the file is taken as relative to the base path.
        String url = (dir == null) ? (AppSettings.basePath + maskName) : ("file:///" + dir + "/" + maskName);

        // Success depends only on whether the archive opened; a failed delete is ignored.
        boolean deleted = ResourceArchive.openArchive(url);
        // Now delete the file
        try {
            FileConnection conn = (FileConnection) Connector.open(url);
            conn.delete();
            conn.close();
        } catch (Exception ex) {

        }
        if (deleted) {
            skinListStale = true;
            return true;
        }
        MainCanvas.getInstance().setLightOn(false);
        return false;
    }


    /**
     * Sets the initialSkinName.
     *
     * @param skinName the skin
     */
    public static void setInitialSkinName(String skinName) {
        initialSkinName = skinName;
    }

    /**
     * @return initialSkinName the skin
     */
    public static String getInitialSkinName() {
        return initialSkinName;
    }

    /**
     * Applies a new skin and redraws after it.
     *
     * @param skinName the name of the skin
     */
    public static void reloadSkin(String skinName) {
        MainCanvas mainCanvas = MainCanvas.getInstance();
        mainCanvas.pause();

        setSkin(skinName);

        mainCanvas.applySkin();
        // The screens are refreshed after the skin is applied so they pick up its images.
        mainCanvas.getScreens().updateLayout();

        Image img = currentSkin.getImage(5);
        mainCanvas.getMediaPanel().setCornerImage(img);


        // The new skin's color getters draw on this graphics, so it must be set before the canvas
        // resumes.
        currentSkin.setGraphics(mainCanvas.getGraphicsContext());

        mainCanvas.resume();

    }

    /**
     * Deletes the current skin and switches to the minimal skin.
     */
    public static void resetSkin() {
        // The path is read before the skin is replaced, since reloadSkin changes currentSkin.
        String basePath = currentSkin.getBasePathValue();

        MainCanvas mainCanvas = MainCanvas.getInstance();
        mainCanvas.pause();

        currentSkin.releaseListeners();

        ResourceArchive.deleteTree(basePath);
        skinListStale = true;
        // Applies the minimal skin
        reloadSkin("minimal");

    }

    /**
     * Determines whether the specified skinName is the name of a custom skin, i.e. not "minimal" or "theme".
     *
     * @param skinName the skin name
     * @return true if the skin is not minimal or theme
     */
    public static boolean isCustomSkin(String skinName) {

        if (skinName.equals("theme") || skinName.equals("minimal")) {
            return false;
        }
        return true;
    }

    /**
     * @return the name of the standard skin
     */
    public static String getStandardSkinName() {
        return standardSkinName;
    }

    /**
     * @return the label of the standard skin
     */
    public static String getStandardSkinLabel() {
        return standardSkinLabel;
    }

    /**
     * @param skinFile the skin folder
     * @return true if the skin folder exists
     */
    private static boolean skinExists(String skinFile) {
        try {
            FileConnection fileConn = (FileConnection) Connector.open(
                    AppSettings.basePath + "skin" + "/" + skinFile + "/");

            try {
                if (!fileConn.exists()) {
                    return false;
                }
            } finally {
                fileConn.close();
            }

        } catch (IOException e) {
            return false;
        }

        return true;
    }


}
