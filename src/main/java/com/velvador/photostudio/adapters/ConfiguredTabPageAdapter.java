/*
 * Supplies one fragment per tab to a pager and keeps each live page tied to the tab id it was
 * built for. setTabs rebuilds the map from tab id to index and then notifies the pager.
 * instantiateItem records each page object against that id, and destroyItem forgets it.
 * getItemPosition joins the two maps to report where a page now belongs. While tabs is null the
 * count is zero, and isValid reports false.
 */
package com.velvador.photostudio.adapters;

import android.content.Context;
import android.util.LongSparseArray;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.velvador.photostudio.models.Tab;
import com.velvador.stickers.utils.UtilsCommon;

import java.util.HashMap;
import java.util.List;

public class ConfiguredTabPageAdapter extends FragmentPagerAdapter implements Validable
{
    public static final String TAG= UtilsCommon.getTag(ConfiguredTabPageAdapter.class.getSimpleName());
    public List<? extends Tab> tabs;
    public final Context context;
    /**
     * Tab longId to its current index, rebuilt from scratch on every setTabs call.
     */
    public final LongSparseArray<Integer> positionsById= new LongSparseArray<>();
    /**
     * Page object returned by instantiateItem, mapped to the id it was created for; entries live
     * until destroyItem.
     */
    public final HashMap<Object, Long> itemIds= new HashMap<>();

    public ConfiguredTabPageAdapter(Context context, FragmentManager manager)
    {
        super(manager);
        this.context= context;
    }

    /**
     * Replaces the tabs. Each tab's id is mapped to its new position, so pages whose tab stays are
     * kept (moved if needed) and the others are dropped on the data-set change.
     */
    public void setTabs(List<? extends Tab> tabs)
    {
        this.tabs= tabs;
        positionsById.clear();
        if(tabs!=null)
        {
            for(int i= 0; i<tabs.size(); i++)
                positionsById.put(tabs.get(i).longId, i);
        }
        // Runs after positionsById is filled, because the change notice makes the pager ask
        // getItemPosition about every live page.
        notifyDataSetChanged();
    }

    public Tab getTab(int position)
    {
        if(tabs==null || tabs.size()<=position || position<0)
            return null;

        return tabs.get(position);
    }

    @Override
    public boolean isValid()
    {
        return tabs!=null;
    }

    // Forgets the id stored for the page object
    @Override
    public void destroyItem(ViewGroup container, int position, Object object)
    {
        super.destroyItem(container, position, object);
        itemIds.remove(object);
    }

    @Override
    public int getCount()
    {
        return tabs==null?0:tabs.size();
    }

    @Override
    public int getItemPosition(Object object)
    {
        Long id= itemIds.get(object);
        // Example: tabs with ids [7, 9] become [9, 7], so the page stored under 7 reports position
        // 1; a page whose id is no longer in the list, or an unknown object, gets POSITION_NONE
        // and is dropped.
        return id==null?POSITION_NONE:positionsById.get(id, POSITION_NONE);
    }

    @Override
    public CharSequence getPageTitle(int position)
    {
        Tab tab= getTab(position);
        return tab==null?null:tab.getTitle(context);
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position)
    {
        // Positions outside 0..size-1 fail loudly here, whereas getTab would quietly return null.
        if (tabs==null || getCount() <= position || position<0)
            throw new IllegalStateException("this should only be called when the cursor is valid");

        Tab tab= getTab(position);

        // Uses the same rule as getItemId, falling back to the position for a null entry, so the
        // stored id matches the id the pager uses for this page.
        long id= tab==null?position:tab.longId;
        // The base class may hand back an existing fragment for this item id rather than calling
        // getItem.
        Object instance= super.instantiateItem(container, position);
        itemIds.put(instance, id);

        return instance;
    }

    @Override
    public Fragment getItem(int position)
    {
        Tab tab= getTab(position);

        if(tab==null)
            return null;

        // Called only when no fragment exists yet for this position's item id.
        return tab.getTabFragment(context);
    }

    @Override
    public long getItemId(int position)
    {
        Tab tab= getTab(position);
        return tab==null?position:tab.longId;
    }
}
