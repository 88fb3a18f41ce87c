// Part of the EasyImage stand-in (pl.aprilapps.easyphotopicker): the FileProvider through which the
// camera app writes the photo into the app's cache folder (declared in the manifest, paths in
// res/xml/easyimage_file_paths.xml).
package pl.aprilapps.easyphotopicker;

import androidx.core.content.FileProvider;

public class EasyImageFileProvider extends FileProvider {
}
