/*
 * Holds one contact's fields and moves them between components as a Parcelable. Only name,
 * phonenum, pinyinname, name_num, id, rawid, contactdate and photouri cross a parcel; bitmap,
 * first, bchoose, bOnlineStatus, numberType and numberMap arrive at their defaults. clone hands
 * the bitmap and photo URI over to the copy and clears them on the original.
 */
package com.baidu.search.other;

import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.HashMap;

public class ContactsItem implements  Parcelable,Cloneable{
    public String name;
    public String phonenum;
    public String pinyinname;
    public long   id;
    public long   rawid;
    public long   contactdate;
    public String name_num;
    public Uri   photouri = null;
    public Bitmap     bitmap = null;
    public char first;
    public boolean bchoose=false;
    public int  bOnlineStatus = 0;
    public String numberType =null;
    public HashMap<String,String> numberMap = null;
    
    public ContactsItem() {        
    }
    
    public ContactsItem(String strname) {
        name=strname;
    }

    public void setStatus(int state){
        bOnlineStatus = state;
    }    
    
    @Override
    public Object clone() throws CloneNotSupportedException{ 
        // Stays null if super.clone fails; any exception is printed and whatever o holds is
        // returned, so callers can receive null.
        ContactsItem o = null;
        
        try {
            o = (ContactsItem) super.clone(); 
            if(this.bitmap!=null){
                // Copies the pixels with the same config and mutability, then recycles the source
                // bitmap, so this object must not draw its old bitmap after cloning.
                o.bitmap = this.bitmap.copy(bitmap.getConfig() , bitmap.isMutable());
                bitmap.recycle();
                bitmap = null;
            }else{
                o.bitmap = null;
            }
            
            if(this.photouri!=null){
                // The URI is rebuilt from its string so the clone holds its own Uri instance.
                String strUri = new String(this.photouri.toString());
                o.photouri= Uri.parse(strUri);
            }else{
                o.photouri=null;
            }
            photouri = null;
        } catch(Exception e) {
            e.printStackTrace();
        }
        return o; 
    }
    
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order must match the read order in createFromParcel exactly, since a Parcel
        // carries no field names.
        dest.writeString(this.name);
        dest.writeString(this.phonenum);
        dest.writeString(this.pinyinname);
        dest.writeString(this.name_num);
        dest.writeLong(this.id);
        dest.writeLong(this.rawid);
        dest.writeLong(this.contactdate);
        if(photouri!=null){
            dest.writeString(this.photouri.toString());
        }else{
            // An empty string marks a missing photo URI; createFromParcel turns it back into null.
            dest.writeString("");
        }
                
    }
    
    public static final Parcelable.Creator<ContactsItem> CREATOR
            = new Parcelable.Creator<ContactsItem>() {
        @Override
        public ContactsItem createFromParcel(Parcel in) {

            ContactsItem mitem=new ContactsItem();
            mitem.name=in.readString();
            mitem.phonenum= in.readString();
            mitem.pinyinname = in.readString();
            mitem.name_num=in.readString();
            mitem.id  = in.readLong();
            mitem.rawid = in.readLong();
            mitem.contactdate = in.readLong(); 
            
            String  uristring = in.readString();
            
            // A photouri whose string form is empty also comes back as null.
            if(uristring.equals("")){
                mitem.photouri =null;
            }else{
                mitem.photouri =Uri.parse(uristring);
            }

            return mitem;
        }

        @Override
        public ContactsItem[] newArray(int size) {
            return new ContactsItem[size];
        }
    };
}
