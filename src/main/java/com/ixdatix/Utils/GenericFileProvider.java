/*
 * Empty subclass that inherits all of its behaviour from the support library FileProvider.
 */
package com.ixdatix.Utils;

import android.support.v4.content.FileProvider;

public class GenericFileProvider extends FileProvider {

}
