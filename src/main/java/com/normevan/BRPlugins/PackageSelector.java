/*
 * Picks which app build is running and reads its activity class and resource ids by reflection, so
 * shared plugin code can work across several package names. The eager singleton's constructor
 * walks packageList in order and keeps the first package whose R class loads, then reads fields
 * from its R$layout, R$id and R$drawable classes. On any reflection failure the getters return
 * null or 0.
 */
package com.normevan.BRPlugins;

import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

public class PackageSelector {
    /**
     * Must be declared before instance, because the static initializer that builds instance reads
     * this list.
     */
    private static final List<String> packageList =
            Arrays.asList(
                "com.normevan.BuddyRushR",
                "com.normevan.BuddyRushCyworld",
                "com.normevan.BuddyRushWeibo");

    public static final int TAPJOY_BANNER_VIEW_WIDTH = 480;
    public static final int TAPJOY_BANNER_VIEW_HEIGHT = 75;

    public static final PackageSelector instance = new PackageSelector();

    private PackageSelector() {

        // With none of the packages present this is null, and the lookup below then throws
        // ClassNotFoundException, which is caught.
        String packageName = getCurrentPackageName(packageList.iterator());
        assert packageName != null;

        try {

            activityClass = Class.forName(packageName + ".BuddyRushActivity");

            nateWebviewLayoutId = Class.forName(packageName + ".R$layout").getDeclaredField("nate_webview").getInt(null);

            oauthWebviewId = Class.forName(packageName + ".R$id").getDeclaredField("oauth_login_webview").getInt(null);

            facebookIconId = Class.forName(packageName + ".R$drawable").getDeclaredField("facebook_icon").getInt(null);

            facebookCloseId = Class.forName(packageName + ".R$drawable").getDeclaredField("close").getInt(null);

        } catch (ClassNotFoundException e) {
            // With assertions disabled these catches do nothing, and every field set after the
            // failing lookup keeps its default.
            assert false;
        } catch (SecurityException e) {
            assert false;
        } catch (NoSuchFieldException e) {
            assert false;
        } catch (IllegalArgumentException e) {
            assert false;
        } catch (IllegalAccessException e) {
            assert false;
        }

    }

    // Returns the first package from the iterator whose R class is present.
    private String getCurrentPackageName(Iterator<String> iterator) {
        String currentPackage;

        try {
            if (!iterator.hasNext())
                currentPackage = null;
            else {
                currentPackage = iterator.next();
                Class.forName(currentPackage + ".R");
            }
        } catch (ClassNotFoundException e) {
            // Each failure recurses onto the next element, so the depth is at most the list
            // length, and an exhausted iterator yields null.
            currentPackage = getCurrentPackageName(iterator);
        }

        return currentPackage;
    }

    public Class<?> getActivityClass() {
        return activityClass;
    }

    public int getNateWebviewLayoutId() {
        return nateWebviewLayoutId;
    }

    public int getOauthWebviewId() {
        return oauthWebviewId;
    }

    public int getFacebookIconId() {
        return facebookIconId;
    }

    public int getFacebookCloseId() {
        return facebookCloseId;
    }

    /**
     * Field initializers run before the constructor body whatever their place in the class, so
     * these defaults do not overwrite the values set above.
     */
    private Class<?> activityClass = null;
    private int nateWebviewLayoutId = 0;
    private int oauthWebviewId = 0;
    private int facebookIconId = 0;
    private int facebookCloseId = 0;



}
