/*
 * Lists the account's username, name, email, phone, address and balance as label-and-value rows,
 * reusing the menu layout with the icon hidden. setAccount redraws at once. show waits for both
 * the view and an account, so whichever arrives last produces the rows.
 */
package fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.onyizreload.w38s.R;

import app.settings2.Account;

/**
 * The account's "profile" tab: its fields as the server sent them.
 */
public class ProfileFragment extends Fragment {
    private Account account;
    private LinearLayout list;

    public void setAccount(Account account) {
        this.account = account;
        show();
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.account_menu_fragment, container, false);
        list = view.findViewById(R.id.list);
        show();
        return view;
    }

    private void show() {
        if (list == null || account == null) return;
        // Clearing first lets a new account replace the old rows instead of adding to them.
        list.removeAllViews();
        addRow(R.string.username, account.getUsername());
        addRow(R.string.name, account.getName());
        addRow(R.string.email, account.getEmail());
        addRow(R.string.phone_number, account.getPhone());
        addRow(R.string.address, account.getAddress());
        addRow(R.string.balance, account.getBalanceStr());
    }

    private void addRow(int label, String value) {
        View row = getLayoutInflater().inflate(R.layout.account_menu_item, list, false);
        // GONE frees the icon's space in the layout, unlike INVISIBLE.
        row.findViewById(R.id.icon).setVisibility(View.GONE);
        ((TextView) row.findViewById(R.id.title)).setText(label);
        ((TextView) row.findViewById(R.id.value)).setText(value);
        list.addView(row);
    }
}
