/*
 * Collects searchable items for the local search screen from four device sources (launcher apps,
 * contacts, audio files, and SMS/MMS messages) and wraps each row as a
 * LocalSearchActivity.LocalSearchItem tagged with a numeric flag per source. Callers get the
 * single instance through getInstance and then call a get*List method. That method creates a new
 * list and fills it by running the matching import method synchronously on the calling thread.
 * Results are kept in static fields, but only the application list is cached and returned again on
 * later calls; contacts, music and messages are queried again on every call. Contacts come from
 * ContactsContract on SDK 5 and later, and from the legacy People provider below that.
 */
package com.baidu.search.other;

import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.provider.Contacts;
import android.provider.Contacts.People;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.util.Log;

import com.baidu.search.LocalSearchActivity;
import com.baidu.search.R;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ProviderCenter {
    private static final String TAG = "LocalSearchActivity";
    /** 通讯录的列表 */
    public static ArrayList<LocalSearchActivity.LocalSearchItem> contactsList;
    /**
     * Filled once by getApplicationList and then reused; null means the applications have not been
     * loaded yet.
     */
    private static ArrayList<LocalSearchActivity.LocalSearchItem> allApplicationItems = null;
    /**
     * Unlike the application list, this and allMmsItems are replaced with a fresh list on every
     * getMusicList or getMmsList call.
     */
    private static ArrayList<LocalSearchActivity.LocalSearchItem> allMusicItems = null;
    private static ArrayList<LocalSearchActivity.LocalSearchItem> allMmsItems = null;

    private Context context;
    /**
     * Volatile, so the double-checked locking in getInstance publishes a fully constructed
     * instance to other threads.
     */
    private static volatile ProviderCenter uniques = null;

    /**
    * 获取联系人列表    
    * 
    * @return 获取联系人列表    
    */
    public ArrayList<LocalSearchActivity.LocalSearchItem> getContactsList() {
        // A new list is assigned on each call, so a list returned earlier is not changed by a
        // later call, while the static field points at the newest one.
        contactsList = new ArrayList<LocalSearchActivity.LocalSearchItem>();
        synchronized (contactsList) {
            Log.d(TAG, "Build.VERSION.SDK_INT=" + Build.VERSION.SDK_INT);
            // SDK_INT below 5 predates ContactsContract, so the legacy People provider is read and
            // its returned list replaces the one just created; otherwise ReadContact fills the new
            // list in place.
            if (Build.VERSION.SDK_INT < 5) {
                contactsList = importPhoneContactsByBackThread();
            } else {
                ReadContact(contactsList);
            }
            return contactsList;
        }
    }

    /** 
     * 获取所有音乐的列表    
     * @return  所有音乐的列表  
     */
    public ArrayList<LocalSearchActivity.LocalSearchItem> getMusicList() {
        allMusicItems = new ArrayList<LocalSearchActivity.LocalSearchItem>();
        synchronized (allMusicItems) {
            importMusicsByBackThread(allMusicItems);
            return allMusicItems;
        }
    }

    /** 
     * 获取所有短信彩信的列表   
     * @return 获取所有 短信彩信的列表    
     */
    public ArrayList<LocalSearchActivity.LocalSearchItem> getMmsList() {
        allMmsItems = new ArrayList<LocalSearchActivity.LocalSearchItem>();
        synchronized (allMmsItems) {
            importMessagesByBackThread(allMmsItems);
            return allMmsItems;
        }
    }

    /** 
    * 获取所有手机应用的列表（只加载一次）  
    */
    public ArrayList<LocalSearchActivity.LocalSearchItem> getApplicationList() {
        // Only the first call queries the package manager; later calls return the same list
        // object, so apps installed afterwards do not appear in it.
        if (allApplicationItems == null) {
            allApplicationItems = new ArrayList<LocalSearchActivity.LocalSearchItem>();
            synchronized (allApplicationItems) {
                Log.d(TAG, "@@@@@@@@@@@@@@@@@@@@@@");
                importApplicationsByBackThread(allApplicationItems);
                return allApplicationItems;
            }
        } else {
            return allApplicationItems;
        }
    }

    /**
     * Lazily creates the singleton; the context from the first call is kept, and the p_context
     * passed on later calls is ignored.
     */
    public static ProviderCenter getInstance(Context p_context) {
        if (uniques == null) {
            synchronized (ProviderCenter.class) {
                if (uniques == null) {
                    uniques = new ProviderCenter(p_context);
                }
            }
        }
        return uniques;
    }

    private ProviderCenter(Context p_context) {
        this.context = p_context;
        Log.d("TAG", "in provider context=" + p_context);
        contentResolver=context.getContentResolver();
        mContactMapKeyId = new HashMap<Long, Integer>();
        mcontactMap = new HashMap<String, Integer>();
    }

    /** 
     * 获取手机应用列表  
     * @param list 
     */
    private void importApplicationsByBackThread(
            ArrayList<LocalSearchActivity.LocalSearchItem> list) {
        PackageManager usingPm = context.getPackageManager();
        Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
        mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        // Resolves every activity that answers ACTION_MAIN with CATEGORY_LAUNCHER; an app with
        // several launcher activities yields one item per activity.
        List<ResolveInfo> apps = usingPm.queryIntentActivities(mainIntent, 0);
        if (apps != null) {
            final int count = apps.size();
            for (int i = 0; i < count; i++) {
                ResolveInfo info = apps.get(i);
                Drawable d = info.activityInfo.loadIcon(usingPm);
                // Each item carries the activity icon, its visible label, and a ComponentName of
                // package plus activity class, along with the launch flags NEW_TASK and
                // RESET_TASK_IF_NEEDED.
                LocalSearchActivity.LocalSearchItem item = new LocalSearchActivity.LocalSearchItem(
                        0, d, info.loadLabel(usingPm).toString(),
                        new ComponentName(
                                info.activityInfo.applicationInfo.packageName,
                                info.activityInfo.name),
                        Intent.FLAG_ACTIVITY_NEW_TASK
                                | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                // Flag 1 marks application items; ReadContact uses 2, music 3 and messages 4.
                item.flag = 1;
                list.add(item);
            }        
        }
    }

    /**
     * Column order matters: importMusicsByBackThread reads these by position, 0 as id, 1 as title
     * and 2 as artist.
     */
    static final String[] MUSIC_PROJECTION = new String[] { MediaStore.Audio.AudioColumns._ID,
            MediaStore.Audio.AudioColumns.TITLE,
            MediaStore.Audio.AudioColumns.ARTIST };

    /** 
     * 获取手机的音乐列表   
     */
    private void importMusicsByBackThread(
            ArrayList<LocalSearchActivity.LocalSearchItem> list) {
        Util.LogD(TAG, "-------------importMusics:");
        final Uri musicUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        final ContentResolver musicResolver = context.getContentResolver();
        // Queries external-storage audio with no filter or sort order; a null cursor leaves the
        // list empty.
        final Cursor c = musicResolver.query(musicUri, MUSIC_PROJECTION, null,
                null, null);
        if (c != null) {
            int resId = R.drawable.search_app_music;
            while (c.moveToNext()) {
                long wId = c.getLong(0);
                String wTitle = c.getString(1);
                String wArtist = c.getString(2);
                // Every song shares the music icon resource and is built from its media id, title
                // and artist.
                LocalSearchActivity.LocalSearchItem item = new LocalSearchActivity.LocalSearchItem(
                        wId, resId, wTitle, wArtist);
                item.flag = 3;
                list.add(item);
            }
            c.close();
        }
    }

    /**
     * Per-contact record used only inside ReadContact before conversion to search items; numberMap
     * holds the contact's numbers, keyed by number, with the TYPE column as value.
     */
    private class ContactsItem {
        public Long id;
        public String name;
        public String phonenum;
        public long rawid;
        public HashMap<String, String> numberMap;
        public String numberType;
    }

    private static HashMap<Long, Integer> mContactMapKeyId;
    private static HashMap<String, Integer> mcontactMap;
    ContentResolver contentResolver;
    /**
     * Reads phone rows from ContactsContract and merges consecutive rows with the same CONTACT_ID
     * into one ContactsItem. It then appends one LocalSearchItem per contact to mylist. Only the
     * first number becomes phonenum; later numbers go into numberMap, which is not used when the
     * search items are built.
     */
    private void ReadContact(ArrayList<LocalSearchActivity.LocalSearchItem> mylist) {
        ArrayList<ContactsItem> list = new ArrayList<ContactsItem>();
        Cursor cur = null;
        Uri uri = ContactsContract.CommonDataKinds.Phone.CONTENT_URI; // 获得通讯录信息
        String[] projection = {
                ContactsContract.CommonDataKinds.Phone.CONTACT_ID,
                ContactsContract.CommonDataKinds.Phone.NUMBER,
                ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
                ContactsContract.CommonDataKinds.Phone.LAST_TIME_CONTACTED,
                ContactsContract.CommonDataKinds.Phone.TIMES_CONTACTED,
                ContactsContract.CommonDataKinds.Phone.RAW_CONTACT_ID,
                ContactsContract.CommonDataKinds.Phone.PHOTO_ID,
                ContactsContract.CommonDataKinds.Phone.TYPE };
        // Restricts rows to contacts in visible groups; the query passes no sort order, so
        // grouping depends on the order the provider returns.
        String selection = ContactsContract.CommonDataKinds.Phone.IN_VISIBLE_GROUP
                + " = 1 ";
        String[] selectionArgs = { "1", "0" };
        // Creates 27 bucket lists, matching CHARCTER_COUNT; every contact is added to the last one
        // (index 26), so flattening them later keeps the cursor order.
        ArrayList<ArrayList<ContactsItem>> arrayListList  = new ArrayList<ArrayList<ContactsItem>>(27);
        int i=0;
        for(i =0;i<27;i++){
            arrayListList.add(new ArrayList<ContactsItem>());
        }
        cur = context.getContentResolver().query(uri, projection, selection,
                null, null);
        if (cur.getCount() > 0) {
            int nidIndex = cur
                    .getColumnIndex(ContactsContract.CommonDataKinds.Phone.CONTACT_ID);
            int nnameindex = cur
                    .getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME);
            int nnumindex = cur
                    .getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER);
            int nnunrawid = cur
                    .getColumnIndex(ContactsContract.CommonDataKinds.Phone.RAW_CONTACT_ID);
            int nPhotoid = cur
                    .getColumnIndex(ContactsContract.CommonDataKinds.Phone.PHOTO_ID);
            int nNumberTypeIndex = cur
                    .getColumnIndex(ContactsContract.CommonDataKinds.Phone.TYPE);
            // No row's contact id equals -1, so the first row always starts a new contact.
            long oldContactsItemid = -1;
            ContactsItem oldContactsItem = null;
            // 同一联系人的多个号码连续出现，只为第一个号码新建条目
            while (cur.moveToNext()) {
                if (oldContactsItemid != cur.getLong(nidIndex)) {
                    ContactsItem contactsItem = new ContactsItem();
                    oldContactsItem = contactsItem;
                    oldContactsItemid = cur.getLong(nidIndex);
                    Long id = cur.getLong(nidIndex);
                    contactsItem.id = id;
                    Log.d(TAG, "@@@@@@@@@@@@id=" + id);
                    contactsItem.name = cur.getString(nnameindex);
                    contactsItem.phonenum = cur.getString(nnumindex);
                    // Removes "+86" anywhere in the number, e.g. "+8612345" becomes "12345".
                    contactsItem.phonenum = contactsItem.phonenum.replace("+86",
                            "");
                    contactsItem.rawid = cur.getLong(nnunrawid);
                    cur.getString(nPhotoid);// 读取头像ID，结果未使用
                    // numberMap is always null on a fresh item, so the first number is stored
                    // here; numberType has not been assigned, so its value in the map is null.
                    if (contactsItem.numberMap == null) {
                        contactsItem.numberMap = new HashMap<String, String>();
                        contactsItem.numberMap.put(contactsItem.phonenum,
                                contactsItem.numberType);
                    }
                    int index = CHARCTER_COUNT - 1;
                    if(arrayListList.get(index)!=null){
                        arrayListList.get(index).add(contactsItem);
                    }
                    
                } else {
                    // A following row of the same contact only adds its number and TYPE to the
                    // previous item's map; a repeated number overwrites the earlier type.
                    oldContactsItem.numberMap.put(cur.getString(nnumindex),
                            cur.getString(nNumberTypeIndex));
                }
            }            
        }
        cur.close();
        // Flattens the buckets in index order into list.
        int listSize = arrayListList.size();
        for(i=0;i<listSize;i++)
        {
            ArrayList<ContactsItem> tempList = arrayListList.get(i);
            if(tempList!=null&&tempList.size()>0){
                list.addAll(tempList);
            }            
        }
        for (i= 0; i < list.size(); i++) {
            ContactsItem item = list.get(i);
            // Each contact becomes one item with its contact id, the contacts icon, name, first
            // number, and the name again as the last argument.
            LocalSearchActivity.LocalSearchItem item1 = new LocalSearchActivity.LocalSearchItem(
                    item.id, R.drawable.search_app_contacts, item.name,
                    item.phonenum, item.name);
            item1.flag = 2;
            mylist.add(item1);
        }
        arrayListList.clear();
    }
    private static final int CHARCTER_COUNT = 27;
    private static String Device_HTC = "HTC Desire";
    private static String Device_HTC_TA = "HTC Tattoo";
    /**
     * Read by position in importPhoneContactsByBackThread: 0 is _ID, 1 is DISPLAY_NAME and 2 is
     * NAME.
     */
    String[] PEOPLE_PROJECTION = new String[] {
            People._ID, People.DISPLAY_NAME, People.NAME,
            People.NUMBER,
    };
    String[] PHONE_PROJECTION = new String[] { People.NUMBER,
    };
    String[] CONTACT_PROJECTION = new String[] { ContactsContract.Data.LOOKUP_KEY, };
    /**
     * Device model string that is compared against Device_HTC to decide whether the id is remapped
     * below.
     */
    String mEndProd = Build.MODEL;

    /**
     * Legacy path for SDK below 5. It walks the People table sorted by display name and runs one
     * extra phone query per person, so the number of queries grows with the number of contacts.
     */
    public ArrayList<LocalSearchActivity.LocalSearchItem> importPhoneContactsByBackThread() {
        ArrayList<LocalSearchActivity.LocalSearchItem> allContactItems = new ArrayList<LocalSearchActivity.LocalSearchItem>();
        final Cursor cursor = context.getContentResolver().query(People.CONTENT_URI, PEOPLE_PROJECTION, null,
                null, People.DISPLAY_NAME);
        if (cursor != null) {
                cursor.getCount();
                String wName = null;
                String wStarName = null;
                String wPhoneNum = null;
                long wId = -1;
                int resId = R.drawable.search_app_contacts;
                while (cursor.moveToNext()) {
                    wId = cursor.getLong(0);
                    wName = cursor.getString(1);
                    wStarName = cursor.getString(2);
                    wPhoneNum = null;
                    // Only the first phone row of the person is used; a person without phones
                    // keeps wPhoneNum as null.
                    final Cursor phone = context.getContentResolver().query(
                            Contacts.Phones.CONTENT_URI,
                            PHONE_PROJECTION, Contacts.Phones.PERSON_ID + "=" + wId,
                            null, null);
                    if (phone != null && phone.moveToFirst()) {
                        wPhoneNum = phone.getString(0);
                    }
                    if (phone != null) {
                        phone.close();
                    }
                    // A person with neither a name nor a number is skipped.
                    if (Util.isEmpty(wName) && Util.isEmpty(wPhoneNum)) {
                        continue;
                    }

                    LocalSearchActivity.LocalSearchItem item = new LocalSearchActivity.LocalSearchItem(
                            wId, resId, wName, wPhoneNum, wStarName);
                    // Only when the model string equals "HTC Desire" is the People id looked up as
                    // a raw contact id to fetch its CONTACT_ID; the item is then rebuilt with that
                    // id and flag 2. On other models, or when the lookup finds no row, the item
                    // keeps the People id and its flag is not set here.
                    if (mEndProd.equals(Device_HTC)) {
                        Uri raw_contact = Uri
                                .parse("content://com.android.contacts/raw_contacts/"
                                        + wId);
                        Cursor c = context.getContentResolver()
                                .query(raw_contact,
                                        new String[] { ContactsContract.Data.CONTACT_ID },
                                        null, null, null);
                        if (c != null) {
                            if (c.moveToFirst()) {
                                wId = c.getLong(0);
                                item = new LocalSearchActivity.LocalSearchItem(wId,
                                        resId, wName, wPhoneNum, wStarName);
                                item.flag = 2;
                            }
                            c.close();
                        }
                    }
                    allContactItems.add(item);
                }
                cursor.close();
        }
        return allContactItems;
    }

    String[] MS_PROJECTION = new String[] { "thread_id" };
    /**
     * Read by position: 0 is thread_id (used as the item id), 1 is address and 2 is body.
     */
    String[] SMS_PROJECTION = new String[] { "thread_id", "address",
            "body", "person" };
    /**
     * Read by position: 0 is _id (used to query the addresses), 1 is thread_id (used as the item
     * id) and 2 is sub.
     */
    String[] MMS_PROJECTION = new String[] { "_id", "thread_id", "sub" };

    /** 
     * 获取手机短信彩信列表  
     * @param list 
     */
    private void importMessagesByBackThread(
            ArrayList<LocalSearchActivity.LocalSearchItem> list) {
        Log.d(TAG, "in importMessagesByBackThread");
        try {
            final Uri ContentUri = Uri.parse("content://sms");
            final Uri mmsUri = Uri.parse("content://mms");
            Cursor cmsCursor = context.getContentResolver()
                    .query(ContentUri,SMS_PROJECTION, null, null, null);
            Log.d(TAG, "@@@@@@@@@@@@@@@@cmsCursor=" + (cmsCursor != null ? cmsCursor.getCount() : 0));
            final Cursor mmsCursor = context.getContentResolver()
                    .query(mmsUri, MMS_PROJECTION, null, null, null);
            int resId = R.drawable.search_app_smsmms;
            if (cmsCursor != null) {
                while (cmsCursor.moveToNext()) {
                    // SMS items use the thread id, not the message id, so every message of one
                    // conversation gets the same id.
                    long wId = cmsCursor.getLong(0);
                    Log.d("__", String.valueOf(wId));
                    String address = cmsCursor.getString(1);
                    if (address != null) {
                        address = address.trim();
                    }
                    String addressDis = address;
                    String body = cmsCursor.getString(2);
                    Log.d(TAG, "#####addressDis=" + addressDis);

                    // After trimming, a null or empty address becomes "" for both the displayed
                    // and the stored address.
                    if (address != null
                            && !address.equalsIgnoreCase("")) {

                    } else {
                        addressDis = "";
                        address = "";
                    }
                    LocalSearchActivity.LocalSearchItem item = new LocalSearchActivity.LocalSearchItem(
                            wId, resId, addressDis, body);
                    item.flag = 4;
                    item.setAddress(address);
                    Log.d("--------------------", "" + wId);
                    // Duplicates are skipped through list.contains, so what counts as a duplicate
                    // depends on LocalSearchItem.equals.
                    if (!list.contains(item)) {
                        list.add(item);
                    }
                }// while
                cmsCursor.close();
            }// if
            if (mmsCursor != null) {
                while (mmsCursor.moveToNext()) {
                    long wId = mmsCursor.getLong(0);
                    long thread_id = mmsCursor.getLong(1);
                    String sub = mmsCursor.getString(2);
                    if (sub != null) {
                        // 彩信主题按ISO-8859-1读出，重新按UTF-8解码
                        try {
                            sub = new String(sub.getBytes("8859_1"),
                                    "utf-8");
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }
                    }
                    // Queries the address rows of this MMS; only the first row is used, and an MMS
                    // with no address row produces no item.
                    Uri mmsDpuUri = Uri.parse("content://mms/" + wId
                            + "/addr");
                    Cursor c = context.getContentResolver()
                            .query(mmsDpuUri, new String[] { "address" },
                                    "msg_id = " + wId, null, null);
                    if (c != null && c.moveToFirst()) {
                        String address = c.getString(0);
                        String addressDis = address;
                        // A null, empty, or "insert-address-token" address is treated as no
                        // address and becomes "".
                        if (address == null || address.equals("insert-address-token")
                                || address.equalsIgnoreCase("")) {
                            address = "";
                            addressDis = "";
                        }
                        // Like SMS items, MMS items are keyed by thread_id; the subject decoded
                        // above is used as the message text.
                        LocalSearchActivity.LocalSearchItem item = new LocalSearchActivity.LocalSearchItem(
                                thread_id, resId, addressDis, sub);
                        item.flag = 4;
                        item.setAddress(address);
                        if (!list.contains(item)) {
                            list.add(item);
                        }
                    }
                    if (c != null) {
                        c.close();
                    }

                }// while
                mmsCursor.close();
            }// if
        } catch (Exception e) {
            System.out.println("" + e.getMessage());
        }
    }
}
