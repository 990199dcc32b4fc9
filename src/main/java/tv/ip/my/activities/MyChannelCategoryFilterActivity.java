/*
 * Shows the app's channel categories as a single-choice list in one of two modes chosen by the
 * launching intent. In chooser mode (ACTION_CHOSE) the picked category id is returned to the
 * caller as the CATEGORY result extra; otherwise it is written back as the app controller's
 * current category filter. onCreate builds and marks the list, the row click listener moves the
 * single selection and shows or hides the confirm item, and onOptionsItemSelected commits the
 * choice. The click listener and the options menu share selectedCategory and the menu kept in
 * mMenu.
 */
package tv.ip.my.activities;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import tv.ip.my.R;
import tv.ip.my.controller.AppController;
import tv.ip.my.model.chatAttachments.ChannelCategory;

public class MyChannelCategoryFilterActivity extends MyBaseActivity {

    private static final String TAG = "MyChCatFilterActivity";

    /**
     * Filtered, sorted list that the adapter reads by position; every row's selected flag is kept
     * on these objects.
     */
    private List<ChannelCategory> listItems = new ArrayList<>();
    private ListView listView;
    private ListAdapter adapter;
    private Toolbar mAppBar;
    private Menu mMenu;
    /**
     * Id of the row currently marked; this is what confirm returns or stores.
     */
    private String selectedCategory=null;
    /**
     * Category preselected from the CATEGORY extra in chooser mode; picking it again hides confirm
     * because nothing would change.
     */
    private String initialCategory=null;

    private boolean isActionChose=false; //We just want to return the category for later (Do not rise filter)

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_channel_category_filter);

        //Arguments accepted: ACTION_CHOSE (bool), CATEGORY (id)
        String title=getString(R.string.all_categories);
        // Without extras the activity runs in filter mode with the all-categories title and no
        // preselection.
        Bundle b=getIntent().getExtras();
        String cat=null;
        if(b!=null){
            isActionChose=b.getBoolean("ACTION_CHOSE",false);
            cat=b.getString("CATEGORY",null);
            if(isActionChose){
                title=getString(R.string.select_category);
            }
        }

        //Setup APP BAR
        mAppBar = findViewById(R.id.app_bar);
        if (mAppBar != null)
        {
            mAppBar.setTitle(title);
            setSupportActionBar(mAppBar);
			if (getSupportActionBar() != null)
            {
				getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			}
        }

        // The list is a new ArrayList, so removals below leave the controller's list intact, but
        // the ChannelCategory objects are shared, so the selected flags set later change them too.
        listItems.addAll(mAppController.getChannelCategories());
        Iterator<ChannelCategory> it=listItems.iterator();
        while(it.hasNext()){
            ChannelCategory cc=it.next();
            //Activity is ignored also we do not support Featured, or category id= more.
            if(cc.isActivity() || cc.isFeatured() || cc.getId().equalsIgnoreCase("more")){
                it.remove();
            }
        }
        // Sorting uses ChannelCategory's natural ordering, so both the row order and which entry
        // comes first depend on its compareTo.
        Collections.sort(listItems);

        //Selected Category
        if(isActionChose){
            //No ALL category
            if(listItems.size()>0) listItems.remove(0);

            // Each flag is reset and set again only where the id equals the CATEGORY extra
            // ignoring case; with no match, selectedCategory stays null and no row is marked.
            for(int i=0;i<listItems.size();i++){
                ChannelCategory cat1=listItems.get(i);
                cat1.setSelected(false);
                if(cat!=null && cat.equalsIgnoreCase(cat1.getId())){
                    cat1.setSelected(true);
                    selectedCategory=cat1.getId();
                    initialCategory=cat1.getId();
                }
            }
        }else{
            // Filter mode marks the row matching the controller's current filter id;
            // initialCategory stays null because the click listener compares against the
            // controller instead.
            selectedCategory=mAppController.getSelectedChannelCategoryId();
            Iterator<ChannelCategory> it1=listItems.iterator();
            while(it1.hasNext()){
                ChannelCategory cat1=it1.next();
                if(selectedCategory!=null && selectedCategory.equalsIgnoreCase(cat1.getId())){
                    cat1.setSelected(true);
                }else{
                    cat1.setSelected(false);
                }
            }
        }

        listView = findViewById(R.id.listView);
        adapter = new ListAdapter();
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Clearing all flags first keeps the list single-choice; the toggle below then
                // always leaves the clicked row selected, since its flag was just set to false.
                for (Iterator<ChannelCategory> it = listItems.iterator(); it.hasNext(); ) {
                    ChannelCategory cat = it.next();
                    cat.setSelected(false);
                }
                adapter.getItem(position).setSelected(!adapter.getItem(position).isSelected());
                selectedCategory=adapter.getItem(position).getId();

                // In chooser mode confirm appears only when the pick differs from initialCategory
                // with case counted; with no initial category any pick shows it.
                if(isActionChose){
                    //Same category as before: do not show the confirm button
                    if((initialCategory!=null && initialCategory.equals(selectedCategory))){
                        mMenu.getItem(0).setVisible(false);
                    }else{
                        mMenu.getItem(0).setVisible(true);
                    }
                }else{
                    // Filter mode compares against the live controller filter ignoring case; with
                    // no current filter any pick shows confirm.
                    if(mAppController.getSelectedChannelCategoryId()!=null && selectedCategory.equalsIgnoreCase(mAppController.getSelectedChannelCategoryId())){
                        mMenu.getItem(0).setVisible(false);
                    }else{
                        mMenu.getItem(0).setVisible(true);
                    }
                }

                adapter.notifyDataSetChanged();
            }
        });

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        getMenuInflater().inflate(R.menu.channel_category_filter_menu, menu);
        // Kept so the row click listener can toggle the confirm item at index 0.
        mMenu = menu;
		//Default Hide menu DONE
        mMenu.getItem(0).setVisible(false);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int id = item.getItemId();

        switch (id) {
            case R.id.menu_confirm:
                    //Return selected category id, or store it as the current filter
                    Intent returnIntent = new Intent();
                    // RESULT_OK is set in both modes; only chooser mode adds the CATEGORY extra,
                    // and a null selection adds none.
                    setResult(RESULT_OK,returnIntent);
                    if(isActionChose){
                        if(selectedCategory!=null) returnIntent.putExtra("CATEGORY",selectedCategory);
                    }else{
                        // Filter mode stores the id in the controller instead of returning it, so
                        // the caller gets RESULT_OK with no extra.
                        mAppController.setSelectedChannelCategoryId(selectedCategory);
                    }
                    finish();
                return false;

            case android.R.id.home:
                finish();
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    private class ListAdapter extends BaseAdapter
    {
        public ListAdapter() {
        }

        @Override
        public int getCount() {
            return listItems.size();
        }

        @Override
        public ChannelCategory getItem(int position) {
            if (position <= listItems.size() && listItems.size() != 0) {
                return listItems.get(position);
            }
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @SuppressLint("DefaultLocale")
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ChannelCategory category = getItem(position);
            if (category == null) {
                return convertView;
            }

            // Holder caches the two row views in the view's tag so recycled rows skip
            // findViewById.
            Holder holder;
            if (convertView == null) {
                LayoutInflater inflater = LayoutInflater.from(MyChannelCategoryFilterActivity.this);
                convertView = inflater.inflate(R.layout.channel_category_filter_row, parent, false);
                holder = new Holder();
                holder.name = convertView.findViewById(R.id.txt_name);
                holder.imgSelected=convertView.findViewById(R.id.img_select);
                convertView.setTag(holder);
            } else {
                holder = (Holder) convertView.getTag();
            }

            holder.name.setText(category.getLocalizedName(MyChannelCategoryFilterActivity.this));

            // Selected rows show the check image in the main color; other rows make the image
            // INVISIBLE rather than GONE, so its space is kept and the row layout does not shift.
            if(category.isSelected()){
                holder.imgSelected.setVisibility(View.VISIBLE);
                holder.name.setTextColor(AppController.getColor(MyChannelCategoryFilterActivity.this,R.color.mainColor));
            }else{
                holder.imgSelected.setVisibility(View.INVISIBLE);
                holder.name.setTextColor(AppController.getColor(MyChannelCategoryFilterActivity.this,R.color.textColor));
            }

            return convertView;
        }
    }

    private static class Holder {
        TextView name;
        ImageView imgSelected;
    }

}
