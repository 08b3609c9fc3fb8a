/*
 * Turns remote HTML pages, a local SQLite file, a folder of saved images and a remote JSON object
 * into model objects. The scraping methods fetch a page with Jsoup.connect(url).get(), pick
 * elements with attribute selectors, put a fixed site root in front of each href and append the
 * models to a list the caller passes in. Each list-filling method builds a local list and calls
 * addAll only after the whole page, table or folder was read, so a failure leaves the caller's
 * list unchanged. Failures are reported through the shared checkLoad flag rather than as
 * exceptions, and the network calls block, so on Android callers must run them off the main
 * thread.
 */
package com.obtelio.progress;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.ixvaren.khotruyenvuive.R;
import com.obtelio.lib.model.ConnectModel;
import com.obtelio.model.ChapModel;
import com.obtelio.model.DLChapModel;
import com.obtelio.model.DetailModel;
import com.obtelio.model.DownLoadModel;
import com.obtelio.model.HotModel;
import com.obtelio.model.LikeModel;
import com.obtelio.model.ListModel;
import com.obtelio.model.NewModel;
import com.obtelio.model.SearchModel;
import com.obtelio.model.TypeModel;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;

import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class JsoupModel {
    /**
     * checkLoad starts true and is only ever set to false, so after one failed call on an instance
     * it stays false for every later call; checkEmpty is set to true only by getList, getType and
     * getSearch, and only setCheckEmpty clears it.
     */
    private boolean checkLoad = true, checkEmpty = false;
    private Context context;

    /**
     * Leaves context null, which matters only in getDLChap: there the fallback drawable lookup
     * then throws, so an unreachable icon makes that call return with checkLoad false.
     */
    public JsoupModel() {
        super();
    }

    public JsoupModel(Context context) {
        super();
        this.context = context;
    }

    public boolean isCheckLoad() {
        return checkLoad;
    }

    public boolean isCheckEmpty() {
        return checkEmpty;
    }

    public void setCheckEmpty(boolean checkEmpty) {
        this.checkEmpty = checkEmpty;
    }

    /**
     * Takes the first div whose whole class value is "table-truyen", so a div with extra classes
     * would not match. It re-parses that div and pairs the i-th anchor with the i-th image by
     * position. With fewer images than anchors, imgItems.get(i) throws and nothing is appended;
     * extra images are ignored. A missing div leaves item null and also ends with checkLoad false.
     * An href of "/abc" becomes the site root followed by "/abc".
     */
    public void getHot(ArrayList<HotModel> arrHot, String url) {
        try {
            final Document doc = Jsoup.connect(url).get();
            final Element item = doc.select("div[class=table-truyen]").first();
            final String content = item.html();
            final Document docItem = Jsoup.parse(content);
            final Elements aItems = docItem.select("a");
            final Elements imgItems = docItem.select("img");
            final ArrayList<HotModel> arr = new ArrayList<HotModel>();
            for (int i = 0; i < aItems.size(); i++) {
                final Element aItem = aItems.get(i);
                final Element imgItem = imgItems.get(i);
                final HotModel model = new HotModel();
                model.setIcon(imgItem.attr("src"));
                model.setTitle(aItem.attr("title"));
                model.setUrl("http://m.blogtruyen.com" + aItem.attr("href"));
                arr.add(model);
            }
            arrHot.addAll(arr);
        } catch (Exception e) {
            e.printStackTrace();
            checkLoad = false;
        }
    }

    /**
     * Same parsing of the "table-truyen" block as getHot, producing NewModel items, so a page
     * layout change affects both.
     */
    public void getNew(ArrayList<NewModel> arrNew, String url) {
        try {
            final Document doc = Jsoup.connect(url).get();
            final Element item = doc.select("div[class=table-truyen]").first();
            final String content = item.html();
            final Document docItem = Jsoup.parse(content);
            final Elements aItems = docItem.select("a");
            final Elements imgItems = docItem.select("img");
            final ArrayList<NewModel> arr = new ArrayList<NewModel>();
            for (int i = 0; i < aItems.size(); i++) {
                final Element aItem = aItems.get(i);
                final Element imgItem = imgItems.get(i);
                final NewModel model = new NewModel();
                model.setIcon(imgItem.attr("src"));
                model.setTitle(aItem.attr("title"));
                model.setUrl("http://m.blogtruyen.com" + aItem.attr("href"));
                arr.add(model);
            }
            arrNew.addAll(arr);
        } catch (Exception e) {
            e.printStackTrace();
            checkLoad = false;
        }
    }

    /**
     * Builds one model per span whose class value is "row". The title is the inner HTML of the
     * span's first anchor, so markup or entities inside the link are kept. Results are appended,
     * so repeated calls add to the list. A page with zero rows sets checkEmpty true and checkLoad
     * false, which sets an empty page apart from a failure, where only checkLoad changes. A row
     * without an anchor throws on a.html() and counts as a failure.
     */
    public void getList(ArrayList<ListModel> arrList, String url) {
        try {
            final Document doc = Jsoup.connect(url).get();
            final Elements items = doc.select("span[class=row]");
            final ArrayList<ListModel> arr = new ArrayList<ListModel>();
            if (items.size() != 0) {
                for (Element item : items) {
                    final String content = item.html();
                    final Element a = Jsoup.parse(content).select("a").first();
                    final ListModel model = new ListModel();
                    model.setTitle(a.html());
                    model.setUrl("http://m.blogtruyen.com" + a.attr("href"));
                    arr.add(model);
                }
                arrList.addAll(arr);
            } else {
                checkEmpty = true;
                checkLoad = false;
            }
        } catch (Exception e) {
            e.printStackTrace();
            checkLoad = false;
        }
    }

    /**
     * Same parsing and flag rules as getList, producing TypeModel items.
     */
    public void getType(ArrayList<TypeModel> arrType, String url) {
        try {
            final Document doc = Jsoup.connect(url).get();
            final Elements items = doc.select("span[class=row]");
            final ArrayList<TypeModel> arr = new ArrayList<TypeModel>();
            if (items.size() != 0) {
                for (Element item : items) {
                    final String content = item.html();
                    final Element a = Jsoup.parse(content).select("a").first();
                    final TypeModel model = new TypeModel();
                    model.setTitle(a.html());
                    model.setUrl("http://m.blogtruyen.com" + a.attr("href"));
                    arr.add(model);
                }
                arrType.addAll(arr);
            } else {
                checkEmpty = true;
                checkLoad = false;
            }
        } catch (Exception e) {
            e.printStackTrace();
            checkLoad = false;
        }
    }

    /**
     * Same parsing as getList; a search with no hits shows up as checkEmpty true.
     */
    public void getSearch(ArrayList<SearchModel> arrSearch, String url) {
        try {
            final Document doc = Jsoup.connect(url).get();
            final Elements items = doc.select("span[class=row]");
            final ArrayList<SearchModel> arr = new ArrayList<SearchModel>();
            if (items.size() != 0) {
                for (Element item : items) {
                    final String content = item.html();
                    final Element a = Jsoup.parse(content).select("a").first();
                    final SearchModel model = new SearchModel();
                    model.setTitle(a.html());
                    model.setUrl("http://m.blogtruyen.com" + a.attr("href"));
                    arr.add(model);
                }
                arrSearch.addAll(arr);
            } else {
                checkEmpty = true;
                checkLoad = false;
            }
        } catch (Exception e) {
            e.printStackTrace();
            checkLoad = false;
        }
    }

    /**
     * Always returns a non-null model. The icon is set before the description is read, so with the
     * description span missing the model keeps the cover URL but no description. A missing cover
     * leaves both fields unset.
     */
    public DetailModel getDetail(String url) {
        final DetailModel model = new DetailModel();
        try {
            final Document doc = Jsoup.connect(url).get();
            final Element description = doc.select("span[class=mota]").first();
            model.setIcon(doc.select("img[class=anhbia]").first().attr("src"));
            model.setDecription(description.html());
        } catch (Exception e) {
            checkLoad = false;
        }
        return model;
    }


    /**
     * Downloads the cover once and gives the same Bitmap object to every chapter. With load true
     * the rows are added last to first, otherwise in page order: rows A, B, C give C, B, A or A,
     * B, C. If the cover cannot be fetched, no chapter is added. Here the site root ends in a
     * slash before the href.
     */
    public void getChap(ArrayList<ChapModel> arr, String url, String titleComic, boolean load) {
        final ArrayList<ChapModel> arrChap = new ArrayList<ChapModel>();
        try {
            final Document doc = Jsoup.connect(url).get();
            final Element icon = doc.select("img[class=anhbia]").first();
            final URL urlImg = new URL(icon.attr("src"));
            final InputStream input = urlImg.openConnection().getInputStream();
            // decodeStream returns null for data it cannot decode, and then every chapter gets a
            // null bitmap instead of the call failing.
            final Bitmap bmp = BitmapFactory.decodeStream(input);
            input.close();
            final Elements docItems = doc.select("span[class=row]");
            if (load) {
                for (int i = docItems.size() - 1; i >= 0; i--) {
                    final Element docItem = docItems.get(i);
                    final String contentMore = docItem.html();
                    final Element a = Jsoup.parse(contentMore).select("a").first();
                    final ChapModel model = new ChapModel();
                    model.setBmp(bmp);
                    model.setTitle(a.attr("title"));
                    model.setUrl("http://m.blogtruyen.com/" + a.attr("href"));
                    model.setIcon(icon.attr("src"));
                    model.setUrlComic(url);
                    model.setTitleComic(titleComic);
                    arrChap.add(model);
                }
            } else {
                for (int i = 0; i < docItems.size(); i++) {
                    final Element docItem = docItems.get(i);
                    final String contentMore = docItem.html();
                    final Element a = Jsoup.parse(contentMore).select("a").first();
                    final ChapModel model = new ChapModel();
                    model.setBmp(bmp);
                    model.setTitle(a.attr("title"));
                    model.setUrl("http://m.blogtruyen.com/" + a.attr("href"));
                    model.setIcon(icon.attr("src"));
                    model.setUrlComic(url);
                    model.setTitleComic(titleComic);
                    arrChap.add(model);
                }
            }
            arr.addAll(arrChap);
        } catch (Exception e) {
            checkLoad = false;
        }
    }

    /**
     * Collects the raw src of every img inside the first div whose class value is "noidungchap",
     * in document order, without resolving relative sources. A page with no images appends nothing
     * and leaves checkLoad true.
     */
    public void getImage(ArrayList<String> arrImg, String url) {
        final ArrayList<String> arr = new ArrayList<String>();
        try {
            final Document doc = Jsoup.connect(url).get();
            final Element Econtent = doc.select("div[class=noidungchap]").first();
            final String content = Econtent.html();
            final Elements Imgs = Jsoup.parse(content).select("img");
            for (Element element : Imgs) {
                arr.add(element.attr("src"));
            }
            arrImg.addAll(arr);
        } catch (Exception e) {
            checkLoad = false;
        }
    }

    /**
     * Opens path + "data.db" read-only, so path needs a trailing separator: "/a/b/" gives
     * "/a/b/data.db". All columns are fetched and read by position (1 icon, 2 title, 3 url, 0
     * skipped), so a change in column order breaks the mapping. An empty table runs the loop zero
     * times and is not a failure. A missing file makes openDatabase throw.
     */
    public void getLike(ArrayList<LikeModel> arr, String path) {
        try {
            final ArrayList<LikeModel> arrLike = new ArrayList<LikeModel>();
            final String myPath = path + "data.db";
            final SQLiteDatabase db = SQLiteDatabase.openDatabase(myPath, null,
                    SQLiteDatabase.OPEN_READONLY);
            Cursor cs = db.query("table_like", null, null, null, null, null, null);
            cs.moveToFirst();
            while (cs.isAfterLast() == false) {
                final LikeModel model = new LikeModel();
                model.setIcon(cs.getString(1));
                model.setTitle(cs.getString(2));
                model.setUrl(cs.getString(3));
                arrLike.add(model);
                cs.moveToNext();
            }
            cs.close();
            db.close();
            arr.addAll(arrLike);
        } catch (Exception e) {
            checkLoad = false;
        }
    }

    /**
     * Same column positions and rules as getLike, but reads table_comic.
     */
    public void getDownLoad(ArrayList<DownLoadModel> arr, String path) {
        try {
            final ArrayList<DownLoadModel> arrDL = new ArrayList<DownLoadModel>();
            final String myPath = path + "data.db";
            final SQLiteDatabase db = SQLiteDatabase.openDatabase(myPath, null,
                    SQLiteDatabase.OPEN_READONLY);
            Cursor cs = db.query("table_comic", null, null, null, null, null, null);
            cs.moveToFirst();
            while (cs.isAfterLast() == false) {
                final DownLoadModel model = new DownLoadModel();
                model.setIcon(cs.getString(1));
                model.setTitle(cs.getString(2));
                model.setUrl(cs.getString(3));
                arrDL.add(model);
                cs.moveToNext();
            }
            arr.addAll(arrDL);
            cs.close();
            db.close();
        } catch (Exception e) {
            checkLoad = false;
        }
    }

    /**
     * With check true, the icon URL is downloaded, and the bundled onimage drawable is used if
     * that fails. Only when the fallback also fails does the method return early, with the list
     * unchanged. With check false, setBmp is never called. The bound parameter limits rows to
     * urlComic. Columns 1 and 3 give the title and file path.
     */
    public void getDLChap(ArrayList<DLChapModel> arr, String path, String icon, String urlComic, boolean check) {
        Bitmap bmp = null;
        if (check) {
            try {
                final URL urlImg = new URL(icon);
                final InputStream input = urlImg.openConnection().getInputStream();
                bmp = BitmapFactory.decodeStream(input);
                input.close();
            } catch (Exception e) {
                try {
                    bmp = BitmapFactory.decodeResource(context.getResources(), R.drawable.onimage);
                } catch (Exception e1) {
                    e1.printStackTrace();
                    checkLoad = false;
                    return;
                }
            }
        }
        try {
            final ArrayList<DLChapModel> arrDLChap = new ArrayList<DLChapModel>();
            final String myPath = path + "data.db";
            final SQLiteDatabase db = SQLiteDatabase.openDatabase(myPath, null,
                    SQLiteDatabase.OPEN_READONLY);
            // Rows are ordered by mytom ascending.
            Cursor cs = db.query("table_chap", null, "urlComic = ?", new String[]{urlComic}, null, null,
                    "mytom ASC");
            cs.moveToFirst();
            while (cs.isAfterLast() == false) {
                final DLChapModel model = new DLChapModel();
                model.setTitle(cs.getString(1));
                model.setPath(cs.getString(3));
                if (check) {
                    model.setBmp(bmp);
                }
                arrDLChap.add(model);
                cs.moveToNext();
            }
            arr.addAll(arrDLChap);
            cs.close();
            db.close();
        } catch (Exception e) {
            e.printStackTrace();
            checkLoad = false;
        }
    }

    public void getDLImage(ArrayList<String> arr, String path) {
        try {
            final ArrayList<String> arrDL = new ArrayList<String>();
            final File myFoder = new File(path);
            myFoder.mkdirs();
            for (File f : myFoder.listFiles()) {
                if (f.isFile()) {
                    arrDL.add("file://" + path + f.getName());
                }
            }
            arr.addAll(arrDL);
        } catch (Exception e) {
            checkLoad = false;
        }
    }

    /**
     * Always returns a model. getBoolean and getString throw when a key is missing. On any failure
     * show becomes false and appId and devId become empty, but fields set before the failing key
     * keep their values: with "link" missing, icon and title stay set.
     */
    public ConnectModel getConnectModel(String apiConnect) {
        final ConnectModel model = new ConnectModel();
        try {
            final JsonGzip jModel = new JsonGzip();
            final JSONObject jObj = jModel.getJsonFromAlbum(apiConnect);
            model.setShow(jObj.getBoolean("show"));
            model.setAppId(jObj.getString("appId"));
            model.setDevId(jObj.getString("devId"));

            model.setIcon(jObj.getString("icon"));
            model.setTitle(jObj.getString("title"));
            model.setLink(jObj.getString("link"));
            model.setPackagename(jObj.getString("packageName"));
            model.setDescription(jObj.getString("description"));
            // Reached only after every field was read, so these logs appear only on full success.
            Log.v("show", "" + jObj.getBoolean("show"));
            Log.v("appId", jObj.getString("appId"));
            Log.v("devId", jObj.getString("devId"));
        } catch (Exception e) {
            model.setShow(false);
            model.setAppId("");
            model.setDevId("");
            checkLoad = false;
        }
        return model;
    }
}
