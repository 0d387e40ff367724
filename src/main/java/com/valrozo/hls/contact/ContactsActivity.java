/*
 * Reads every phone-number row from the contacts provider once, when the screen is set up, into a
 * list of name/phone maps. That list backs a two-line list view. The adapter and the click handler
 * share the same list, so a row's position indexes it directly. The result goes back to the caller
 * through setResult before finish.
 */
package com.valrozo.hls.contact;

import android.content.Intent;
import android.database.Cursor;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.valrozo.hls.R;
import com.valrozo.hls.view.activity.BaseActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.xutils.view.annotation.ViewInject;

/**
 * Lists the device's contacts (name and number). A tap answers the chosen one as the String extras
 * isSuccess "true", name and phone; leaving without a choice answers isSuccess "false".
 */
public class ContactsActivity extends BaseActivity {

    @ViewInject(R.id.lv_contacts)
    ListView lv_contacts;

    /**
     * Each map has the keys name and phone, matching the from array given to the SimpleAdapter.
     */
    private List<Map<String, String>> contacts = new ArrayList<>();

    @Override
    public int setLayout() {
        return R.layout.activity_contacts;
    }

    @Override
    public void setInterfaceView() {
        // Reading must finish before the adapter is set, because no change notification follows
        // later.
        readContacts();
        lv_contacts.setAdapter(new SimpleAdapter(this, contacts, android.R.layout.simple_list_item_2,
                new String[]{"name", "phone"}, new int[]{android.R.id.text1, android.R.id.text2}));
        lv_contacts.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Map<String, String> contact = contacts.get(position);
                Intent data = new Intent();
                data.putExtra("isSuccess", "true");
                data.putExtra("name", contact.get("name"));
                data.putExtra("phone", contact.get("phone"));
                setResult(RESULT_OK, data);
                finish();
            }
        });
    }

    private void readContacts() {
        String[] projection = new String[]{ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
                ContactsContract.CommonDataKinds.Phone.NUMBER};
        // There is one row per phone number, so a contact with two numbers appears twice; rows
        // come sorted by display name.
        Cursor cursor = getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                projection, null, null, ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME);
        if (cursor == null) {
            return;
        }
        try {
            while (cursor.moveToNext()) {
                Map<String, String> contact = new HashMap<>();
                // Column indexes 0 and 1 follow the projection order; either value may be null.
                contact.put("name", cursor.getString(0));
                contact.put("phone", cursor.getString(1));
                contacts.add(contact);
            }
        } finally {
            cursor.close();
        }
    }

    @Override
    public void onBackPressed() {
        // Returning RESULT_CANCELED together with data lets callers check either the result code
        // or the isSuccess extra.
        Intent data = new Intent();
        data.putExtra("isSuccess", "false");
        setResult(RESULT_CANCELED, data);
        finish();
    }
}
