package com.raldelio.geobookar.utility;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.widget.Toast;

import com.raldelio.geobookar.R;
import com.raldelio.geobookar.model.ImageInfo;
import com.raldelio.geobookar.model.ObjectInfo;
import com.raldelio.geobookar.photo.ShowPhotoListActivity;
import com.raldelio.geobookar.ui.ResImagesActivity;
import com.raldelio.geobookar.ui.ResMP3PlayerActivity;
import com.raldelio.geobookar.ui.ResVideoPlayerActivity;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

/**
 * Paths of the current book's data, its knowledge objects, and the moves between screens that
 * several screens share.
 */
public class MyUtility {

    /** The app's data folder, ending in "/"; each book has a folder under it. */
    public static String getDataBathPath(Context context) {
        // With a files folder F this gives "F/"; callers append the book id directly, so the
        // trailing slash is needed.
        return context.getFilesDir().getPath() + "/";
    }

    /** The current book is the first entry of book_ids. */
    public static String getCurBookID(Context context) {
        // Throws when the book_ids array is empty, and every project path depends on this value.
        return context.getResources().getStringArray(R.array.book_ids)[0];
    }

    public static String getProjectBathPath(Context context) {
        // Example: book id b1 gives F/b1/, the folder that basic/objects.xml and the resource Src
        // paths are resolved against.
        return getDataBathPath(context) + getCurBookID(context) + "/";
    }

    public static String getProjectConfigFilePath(Context context) {
        return getProjectBathPath(context) + "basic/category.xml";
    }

    /**
     * Reads the objects of one section (of all when sectionId is null) from basic/objects.xml,
     * each with its images in file order. Gives null when the file is missing or cannot be parsed.
     */
    public static List<ObjectInfo> getKnowledgeObjects(Context context, String sectionId) {
        List<ObjectInfo> objects = new ArrayList<>();
        try {
            FileInputStream in = new FileInputStream(getProjectBathPath(context) + "basic/objects.xml");
            XmlPullParser parser = XmlPullParserFactory.newInstance().newPullParser();
            parser.setInput(in, "UTF-8");
            // This is the object that later image elements attach to. It is reset at each object
            // element, so the images of an object filtered out by section are dropped.
            ObjectInfo current = null;
            // Only start tags matter, so images are attached to whichever kept object element came
            // before them, whatever the nesting.
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event != XmlPullParser.START_TAG) {
                    continue;
                }
                if (parser.getName().equals("object")) {
                    current = null;
                    // With a section id given, an object whose SectionID attribute is missing or
                    // different is skipped, and current stays null.
                    if (sectionId == null || sectionId.equals(parser.getAttributeValue(null, "SectionID"))) {
                        current = new ObjectInfo();
                        current.ID = parser.getAttributeValue(null, "ID");
                        current.Name = parser.getAttributeValue(null, "Name");
                        current.Page = parser.getAttributeValue(null, "Page");
                        current.Type = parser.getAttributeValue(null, "Type");
                        current.Src = parser.getAttributeValue(null, "Src");
                        // The object is added before its images are read; the image elements that
                        // follow append to this same instance.
                        objects.add(current);
                    }
                } else if (parser.getName().equals("image") && current != null) {
                    ImageInfo image = new ImageInfo();
                    image.ID = parser.getAttributeValue(null, "ID");
                    // Name and Text keep the ImageInfo's initial values when the attribute is
                    // absent, while ID, Src and Type become null.
                    image.Name = attribute(parser, "Name", image.Name);
                    image.Src = parser.getAttributeValue(null, "Src");
                    image.Type = parser.getAttributeValue(null, "Type");
                    image.Text = attribute(parser, "Text", image.Text);
                    current.images.add(image);
                }
            }
            in.close();
        } catch (Exception ex) {
            // Any failure, whether a missing file or bad XML, discards the partial list. Callers
            // must handle null as well as an empty list.
            ex.printStackTrace();
            return null;
        }
        // An existing file with no matching objects gives an empty list, not null.
        return objects;
    }

    /** The attribute's value, or the given default when the element does not have it. */
    private static String attribute(XmlPullParser parser, String name, String absent) {
        String value = parser.getAttributeValue(null, name);
        return value != null ? value : absent;
    }

    public static int getResourceTypeIconId(String type) {
        if ("mp3".equals(type)) {
            return R.drawable.ic_res_type_mp3;
        } else if ("mp4".equals(type)) {
            return R.drawable.ic_res_type_mp4;
        }
        // Any other type, null included, falls back to the image icon.
        return R.drawable.ic_res_type_img;
    }

    /** Opens the object's viewer by its type: images, audio or video. */
    public static void gotoDetailPage(Activity activity, ObjectInfo object) {
        Intent intent;
        if ("img".equals(object.Type)) {
            intent = new Intent(activity, ResImagesActivity.class);
            StringBuilder urls = new StringBuilder();
            for (ImageInfo image : object.images) {
                if (urls.length() > 0) {
                    urls.append(",");
                }
                urls.append("file://").append(getProjectBathPath(activity)).append(image.Src);
            }
            intent.putExtra(ResImagesActivity.IMAGE_URLS, urls.toString());
            intent.putExtra(ResImagesActivity.POSITION, 0);
        } else if ("mp3".equals(object.Type)) {
            intent = new Intent(activity, ResMP3PlayerActivity.class);
        } else if ("mp4".equals(object.Type)) {
            intent = new Intent(activity, ResVideoPlayerActivity.class);
        } else {
            // Any other type, null included, opens nothing.
            return;
        }
        // All three viewers receive the object itself under the key Object.
        intent.putExtra("Object", object);
        activity.startActivity(intent);
    }

    /** Whether the resource file is there; when it is not, the user is told so. */
    public static boolean checkResourceIsExist(Context context, String path) {
        // A folder at the path also counts as present, because only File.exists() is checked.
        if (new File(path).exists()) {
            return true;
        }
        Toast.makeText(context, "资源文件不存在，请先下载离线数据！", Toast.LENGTH_SHORT).show();
        return false;
    }

    /** Colours the status bar. */
    public static void enableTranscent(Activity activity, int colorId) {
        // Below Lollipop nothing happens, because Window.setStatusBarColor exists only from that
        // API level.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            activity.getWindow().setStatusBarColor(ContextCompat.getColor(activity, colorId));
        }
    }

    /** Opens the photo viewer on the saved photos, newest first. */
    public static void gotoViewPhotosActivity(Activity activity) {
        // The external files folder has no trailing slash, so path_photo_save is appended directly
        // and needs its own leading separator to name a subfolder.
        String urls = getPhotoURLs(activity.getExternalFilesDir(null)
                + activity.getString(R.string.path_photo_save));
        // An empty string covers both a missing folder and a folder with no plain files.
        if (urls.equals("")) {
            Toast.makeText(activity, "还没有照片！", Toast.LENGTH_SHORT).show();
            return;
        }
        Intent intent = new Intent(activity, ShowPhotoListActivity.class);
        intent.putExtra("image_urls", urls);
        // Position 0 is the newest photo, because of the sort order.
        intent.putExtra("position", 0);
        activity.startActivity(intent);
    }

    /** The received photos as a comma list of file:// URLs, newest first. */
    public static String getPhotoReceiveURLs(Context context) {
        // Received photos live in the receive/ subfolder under path_photo_base.
        return getPhotoURLs(context.getExternalFilesDir(null)
                + context.getString(R.string.path_photo_base) + "receive/");
    }

    private static String getPhotoURLs(String folder) {
        // listFiles returns null when the folder does not exist or is not a directory.
        File[] files = new File(folder).listFiles();
        if (files == null) {
            return "";
        }
        Arrays.sort(files, new Comparator<File>() {
            @Override
            public int compare(File a, File b) {
                // The arguments are swapped so that newer timestamps sort first; for example,
                // times 200 and 100 put the file from 200 first.
                return Long.compare(b.lastModified(), a.lastModified());
            }
        });
        StringBuilder urls = new StringBuilder();
        for (File file : files) {
            // Subfolders are skipped. The comma is only written before a second or later added
            // entry, so there is never a leading or trailing comma.
            if (file.isFile()) {
                if (urls.length() > 0) {
                    urls.append(",");
                }
                urls.append("file://").append(file.getPath());
            }
        }
        return urls.toString();
    }
}
