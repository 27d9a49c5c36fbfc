package com.welbelix.gifmaker;

import androidx.core.content.FileProvider;

/**
 * A {@link FileProvider} for com.welbelix.gifmaker which is used for constructing content:// uris
 * for the application's files.
 */
public class MyFileProvider extends FileProvider {}
