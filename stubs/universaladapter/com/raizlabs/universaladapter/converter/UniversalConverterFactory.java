/*
 * Stand-in for com.raizlabs.universaladapter.converter.UniversalConverterFactory (Raizlabs
 * UniversalAdapter), which no registry serves. Written from the project's callers: binds a
 * UniversalAdapter to a list (AdapterView), a RecyclerView or a plain layout with the matching
 * converter, which it returns.
 */
package com.raizlabs.universaladapter.converter;

import android.view.ViewGroup;
import android.widget.AdapterView;

import androidx.recyclerview.widget.RecyclerView;

import com.raizlabs.universaladapter.ViewHolder;

public class UniversalConverterFactory {

    public static <Item, Holder extends ViewHolder> BaseAdapterConverter<Item, Holder> create(
            UniversalAdapter<Item, Holder> universalAdapter, AdapterView<? super BaseAdapterConverter<Item, Holder>> adapterView) {
        return new BaseAdapterConverter<>(universalAdapter, adapterView);
    }

    public static <Item, Holder extends ViewHolder> RecyclerViewAdapterConverter<Item, Holder> create(
            UniversalAdapter<Item, Holder> universalAdapter, RecyclerView recyclerView) {
        return new RecyclerViewAdapterConverter<>(universalAdapter, recyclerView);
    }

    public static <Item, Holder extends ViewHolder> ViewGroupAdapterConverter<Item, Holder> create(
            UniversalAdapter<Item, Holder> universalAdapter, ViewGroup viewGroup) {
        return new ViewGroupAdapterConverter<>(universalAdapter, viewGroup);
    }
}
