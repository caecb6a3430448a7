/*
 * Keeps the watch's favourite-contacts list in step across three places: the database rows reached
 * through CommonContactsUtils, the ListView adapter, and the watch. Every change (a pick from the
 * phone's contacts, an edit confirmed in the dialog, or a confirmed delete) first writes the
 * database and then calls pushToWatch. pushToWatch rereads the rows into the adapter and sends
 * them only when a device is connected. The database is therefore the single source that both the
 * list and the watch are rebuilt from, and the adapter is never patched directly.
 */
package com.valbelia.fundo.btnotification.newui2.contacts;

import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.obvelio.fundo.activity.BaseActivity;
import com.pelrinor.weloopbtsmartdevice.data.greendao.ContactsData;
import com.pelrinor.weloopbtsmartdevice.main.MainService;
import com.pelrinor.weloopbtsmartdevice.util.SharedPreUtil;
import com.valbelia.fundo.btnotification.R;
import com.valbelia.fundo.dialog.ContactsEditDialog;

import java.util.ArrayList;
import java.util.List;

/**
 * The watch's favourite contacts: picked from the phone's contacts, edited (ContactsEditDialog) or
 * removed (long press), kept in the database and pushed to the watch after each change.
 */
public class CommonContactsActivity extends BaseActivity {

    /**
     * Checked in onActivityResult so that only the contact picker's answer is handled.
     */
    private static final int ACTIVITY_REQUEST_CODE_PICK_CONTACT = 1;

    private ContactsListAdapter mAdapter;
    private TextView tvEmpty;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ui2_activity_common_contacts);

        findViewById(R.id.iv_left).setOnClickListener(v -> finish());
        ((TextView) findViewById(R.id.tv_title)).setText(R.string.common_contacts_text);
        TextView tvAdd = findViewById(R.id.tv_right);
        tvAdd.setText(R.string.common_contacts_add);
        // Picking from Phone.CONTENT_URI returns a URI to one phone-number row, not a whole
        // contact, which is what lets onActivityResult read DISPLAY_NAME and NUMBER from it
        // directly.
        tvAdd.setOnClickListener(v -> startActivityForResult(
                new Intent(Intent.ACTION_PICK, ContactsContract.CommonDataKinds.Phone.CONTENT_URI),
                ACTIVITY_REQUEST_CODE_PICK_CONTACT));

        tvEmpty = findViewById(R.id.tv_empty);
        ListView lvContacts = findViewById(R.id.lv_common_contacts);
        // Starts empty; the refresh call at the end of onCreate fills it from the database.
        mAdapter = new ContactsListAdapter(this, new ArrayList<>());
        mAdapter.setCustomClickListener((v, position, item) -> showEditDialog(item));
        lvContacts.setAdapter(mAdapter);
        lvContacts.setOnItemLongClickListener((parent, view, position, id) -> {
            showDeleteDialog(mAdapter.getItem(position));
            // Returning true marks the long press as handled, so it is not also treated as a click
            // on the row.
            return true;
        });
        refresh();
    }

    private void refresh() {
        // Rereads every row instead of patching the adapter, so the list always matches what was
        // just written; an empty result shows tvEmpty instead.
        List<ContactsData> contacts = CommonContactsUtils.queryContacts();
        mAdapter.setDatas(contacts);
        mAdapter.notifyDataSetChanged();
        tvEmpty.setVisibility(contacts.isEmpty() ? View.VISIBLE : View.GONE);
    }

    /**
     * Sends the whole list to the watch, as it now stands in the database.
     */
    private void pushToWatch() {
        // The list is rebuilt even when no watch is connected, so the screen shows the saved
        // change and only the send is skipped, with a toast.
        refresh();
        if (MainService.isDeviceConnected(this)) {
            CommonContactsUtils.pushContactsData();
        } else {
            toast(R.string.not_connected);
        }
    }

    private void showEditDialog(ContactsData item) {
        ContactsEditDialog dialog = new ContactsEditDialog();
        Bundle args = new Bundle();
        args.putSerializable(ContactsEditDialog.KEY_DATA, item);
        dialog.setArguments(args);
        dialog.setCustomClickListener(new ContactsEditDialog.DialogCustomClickListener() {
            @Override
            public void onCancel(View view) {
            }

            @Override
            public void onConfirm(View view, ContactsData contactsData, boolean isModify) {
                // Same number: the contact itself was changed; another number: it is replaced.
                if (isModify) {
                    CommonContactsUtils.getContactsDataDao().update(contactsData);
                } else {
                    // The old row is removed by the id of the item the dialog was opened with, not
                    // by the edited data; the edited contact is then inserted as a new row.
                    CommonContactsUtils.getContactsDataDao().deleteByKey(item.getId());
                    CommonContactsUtils.getContactsDataDao().insert(contactsData);
                }
                pushToWatch();
            }
        });
        dialog.show(getSupportFragmentManager(), ContactsEditDialog.class.getSimpleName());
    }

    private void showDeleteDialog(ContactsData item) {
        new AlertDialog.Builder(this)
                .setMessage(getString(R.string.common_contacts_delete, item.getName()))
                .setNegativeButton(R.string.cancel, null)
                .setPositiveButton(R.string.ok, (dialog, which) -> {
                    CommonContactsUtils.getContactsDataDao().delete(item);
                    pushToWatch();
                })
                .show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Leaves on a cancelled pick, another request code, or a result without a contact URI.
        if (requestCode != ACTIVITY_REQUEST_CODE_PICK_CONTACT || resultCode != RESULT_OK || data == null || data.getData() == null) {
            return;
        }
        // The cursor is read by position, so column 0 is DISPLAY_NAME and column 1 is NUMBER;
        // changing this order would swap name and number.
        String[] projection = {ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME, ContactsContract.CommonDataKinds.Phone.NUMBER};
        try (Cursor cursor = getContentResolver().query(data.getData(), projection, null, null, null)) {
            // An empty cursor returns before anything is inserted, so pushToWatch is not reached
            // either.
            if (cursor == null || !cursor.moveToFirst()) {
                return;
            }
            String name = cursor.getString(0);
            String phone = cursor.getString(1);
            // The contact is stored with the address of the current watch; a contact with no
            // display name is listed under its number.
            CommonContactsUtils.getContactsDataDao().insert(new ContactsData(null,
                    SharedPreUtil.getDeviceAddress(this), name != null ? name : phone, phone));
        }
        // Runs after the try block, so the cursor is already closed when the list is reread and
        // sent.
        pushToWatch();
    }
}
