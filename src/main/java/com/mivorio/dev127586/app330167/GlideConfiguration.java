package com.mivorio.dev127586.app330167;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;

public class GlideConfiguration implements com.bumptech.glide.d.a_2 {

    @Override
    public final void a(GlideBuilder builder) {
        // Every builder passed here gets PREFER_ARGB_8888; nothing else changes.
        builder.setDecodeFormat(DecodeFormat.PREFER_ARGB_8888);
    }
}
