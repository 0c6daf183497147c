/*
 * Supplies the licences dialog library with the Facebook SDK licence as a License subclass whose
 * texts come from string constants instead of app resources, so the Context passed to the read
 * methods is never consulted.
 */
package com.fenberen.utils;

import android.content.Context;

import de.psdev.licensesdialog.licenses.License;

/**
 * Licence entry for the Facebook SDK, registered with the LicenseResolver before the open source
 * licences dialog is shown; notices refer to it by getName(). The text is the notice the SDK
 * ships with.
 */
public class LicenseFacebook extends License {

    private static final String SUMMARY = "Copyright (c) 2014-present, Facebook, Inc. All rights reserved.\n\n"
            + "You are hereby granted a non-exclusive, worldwide, royalty-free license to use, copy, modify, and "
            + "distribute this software in source code or binary form for use in connection with the web services "
            + "and APIs provided by Facebook.";

    /**
     * Starts with SUMMARY and a blank line, so editing SUMMARY changes both the short and the full
     * text the dialog can show.
     */
    private static final String FULL_TEXT = SUMMARY + "\n\n"
            + "As with any software that integrates with the Facebook platform, your use of this software is subject "
            + "to the Facebook Developer Principles and Policies [http://developers.facebook.com/policy/]. This "
            + "copyright notice shall be included in all copies or substantial portions of the software.\n\n"
            + "THE SOFTWARE IS PROVIDED \"AS IS\", WITHOUT WARRANTY OF ANY KIND, EXPRESS OR IMPLIED, INCLUDING BUT NOT "
            + "LIMITED TO THE WARRANTIES OF MERCHANTABILITY, FITNESS FOR A PARTICULAR PURPOSE AND NONINFRINGEMENT. IN "
            + "NO EVENT SHALL THE AUTHORS OR COPYRIGHT HOLDERS BE LIABLE FOR ANY CLAIM, DAMAGES OR OTHER LIABILITY, "
            + "WHETHER IN AN ACTION OF CONTRACT, TORT OR OTHERWISE, ARISING FROM, OUT OF OR IN CONNECTION WITH THE "
            + "SOFTWARE OR THE USE OR OTHER DEALINGS IN THE SOFTWARE.";

    @Override
    public String getName() {
        // Notices look the licence up by this exact string, so changing it breaks those lookups
        // unless they change too.
        return "Facebook Platform License";
    }

    @Override
    public String readSummaryTextFromResources(Context context) {
        // Returned as is on every call; nothing is read from resources despite the method name.
        return SUMMARY;
    }

    @Override
    public String readFullTextFromResources(Context context) {
        return FULL_TEXT;
    }

    @Override
    public String getVersion() {
        return "";
    }

    @Override
    public String getUrl() {
        // Points to the licence file in the SDK's public source repository.
        return "https://github.com/facebook/facebook-android-sdk/blob/master/LICENSE.txt";
    }
}
