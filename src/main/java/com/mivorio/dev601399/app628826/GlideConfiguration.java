package com.mivorio.dev601399.app628826;

import com.bumptech.glide.d.a;
import com.bumptech.glide.f_2;

public class GlideConfiguration implements a {
    @Override
    public final void a(f_2 builder) {
        // Only field g of the builder is set; everything else keeps its defaults.
        builder.g = com.bumptech.glide.load.a_2.PREFER_ARGB_8888;
    }
}
