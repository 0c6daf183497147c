package com.fenberen.utils;

import android.content.Context;

public class ResourceGrabber {

	private final static String TAG = "ResourceGrabber";
	 /**
     * Attempts to get a resource id associated with the resource name, and usually the type as specified below
     * @param context - the activity or application context that is calling the method
     * @param resourceName - a string that is used to fetch a resource id
     * @return an int which <b>translates</b> to the R.class Id that can be called upon.  If an id for the specified 
     * resource was not found, then a 0 value is returned and no error logged.
     */
    public static int getDrawableResourceId(Context context, final String resourceName)
    {
    	return getResourceId(context, resourceName, "drawable");
    }
    
    /**
     * Attempts to get a resource id associated with the resource name, and usually the type as specified below
     * @param context - the activity or application context that is calling the method
     * @param resourceName - a string that is used to fetch a resource id
     * @return an int which <b>translates</b> to the R.class Id that can be called upon.  If an id for the specified 
     * resource was not found, then a 0 value is returned and no error logged.
     */
    public static int getLayoutResourceId(Context context, final String resourceName)
    {
    	return getResourceId(context, resourceName, "layout");
    }
    
    /**
     * Attempts to get a resource id associated with the resource name, and usually the type as specified below
     * @param context - the activity or application context that is calling the method
     * @param resourceName - a string that is used to fetch a resource id
     * @return an int which <b>translates</b> to the R.class Id that can be called upon.  If an id for the specified 
     * resource was not found, then a 0 value is returned and no error logged.
     */
    public static int getRawResourceId(Context context, final String resourceName)
    {
    	return getResourceId(context, resourceName, "raw");
    }
    
    /**
     * Attempts to get a resource id associated with the resource name, and usually the type as specified below
     * @param context - the activity or application contexst that is calling the method
     * @param resourceName - a string that is used to fetch a resource id
     * @param resourceType - the type of resource to aid in finding an Id from.  Examples, drawable, String, etc.
     * @return an int which <b>translates</b> to the R.class Id that can be called upon.  If an id for the specified 
     * resource was not found, then a 0 value is returned and no error logged.
     */
    public static int getResourceId(Context context, final String resourceName, final String resourceType)
    {
    	// A lookup by name is slower than using R fields directly; 0 is never a valid resource id,
    	// so callers must check for it before use.
    	return context.getResources().getIdentifier(resourceName, resourceType, context.getPackageName());
    }
    
    /**
     * Attempts to get a resource id associated with the resource name, and usually the type as specified below
     * @param context - the activity or application context that is calling the method
     * @param resourceName - a string that is used to fetch a resource id
     * @return an int which <b>translates</b> to the R.class Id that can be called upon.  If an id for the specified 
     * resource was not found, then a 0 value is returned and no error logged.
     */
    public static int getStringResourceId(Context context, final String resourceName)
    {
    	// Looks up only the "string" type in the application's own package.
    	int id = getResourceId(context, resourceName, "string");
    	if (id != 0) {
    		// The string is read only when the id was found, since getString with 0 would throw.
    		Logging.logInfoIfEnabled(TAG, "Returning String : " + context.getString(id), 3);
    	}
    	return id;
    }
}
