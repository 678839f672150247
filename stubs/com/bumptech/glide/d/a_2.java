package com.bumptech.glide.d;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.module.GlideModule;

/**
 * Stand-in under a shortened Glide name that no published jar has: a Glide 3 GlideModule whose
 * options step hands on to a(GlideBuilder).
 */
public interface a_2 extends GlideModule {

    void a(GlideBuilder builder);

    @Override
    default void applyOptions(Context context, GlideBuilder builder) {
        a(builder);
    }

    @Override
    default void registerComponents(Context context, Glide glide) {
    }
}
