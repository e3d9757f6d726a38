/*
 * Maps each known build error code to its localized message, and any other code to a generic tool
 * failure message.
 */
package com.zalvatia.xdroid360;

import android.content.Context;

/**
 * Maps a build error code to its user-facing text.
 */
final class BuildErrors {

    private BuildErrors() {
    }

    static String text(Context context, String code) {
        // A null code becomes empty, and empty or unknown codes fall to the default, so a failed
        // job without a code still gets the generic tool failure text.
        switch (code != null ? code : "") {
            case "missing_content":
                return context.getString(R.string.build_error_missing_content);
            case "unsupported_game_version":
                return context.getString(R.string.build_error_unsupported_game_version);
            case "abi_mismatch":
                return context.getString(R.string.build_error_abi_mismatch);
            case "unknown_title":
                return context.getString(R.string.build_error_unknown_title);
            case "source_not_seekable":
                return context.getString(R.string.build_error_source_not_seekable);
            case "source_unreadable":
                return context.getString(R.string.build_error_source_unreadable);
            case "not_enough_space":
                return context.getString(R.string.build_error_not_enough_space);
            case "cancelled":
                return context.getString(R.string.build_error_cancelled);
            case "extract_failed":
                return context.getString(R.string.build_error_extract_failed);
            case "compile_failed":
                return context.getString(R.string.build_error_compile_failed);
            case "link_failed":
                return context.getString(R.string.build_error_link_failed);
            case "profile_mismatch":
                return context.getString(R.string.build_error_profile_mismatch);
            default:
                return context.getString(R.string.build_error_tool_failed);
        }
    }
}
