/*
 * Holds a static table of nine colour palettes, indexed by the PAL_ constants, and resolves names
 * and raw resource streams for them. init must run before any lookup, because the table slots stay
 * null until then and both getPaletteForName and Palette.getDefault read them.
 */
package com.zentetor.flirone.sdk.palettes;

import android.content.Context;
import android.text.TextUtils;

import java.io.InputStream;

public class PaletteManager {
    public static final int PAL_IRON = 0;

    public static final int PAL_GRAY = 1;

    public static final int PAL_BLACKHOT = 2;

    public static final int PAL_RAINBOW = 3;

    public static final int PAL_LAVA = 4;

    public static final int PAL_ARCTIC = 5;

    public static final int PAL_NIGHT = 6;

    public static final int PAL_COLDEST = 7;

    public static final int PAL_HOTTEST = 8;

    /**
     * Each slot index equals that palette's type; the PAL_GRAY slot holds the palette named
     * whitehot.
     */
    public static final Palette PALETTES[] = new Palette[9];

    public static void init(Context context) {
        PALETTES[PAL_IRON] = new Palette("iron", "iron", PAL_IRON);
        PALETTES[PAL_GRAY] = new Palette("whitehot", "whitehot", PAL_GRAY);
        PALETTES[PAL_RAINBOW] = new Palette("rainbow", "rainbow", PAL_RAINBOW);
        PALETTES[PAL_ARCTIC] = new Palette("arctic", "arctic", PAL_ARCTIC);
        PALETTES[PAL_NIGHT] = new Palette("night", "night", PAL_NIGHT);
        PALETTES[PAL_LAVA] = new Palette("lava", "lava", PAL_LAVA);
        PALETTES[PAL_BLACKHOT] = new Palette("blackhot", "blackhot", PAL_BLACKHOT);
        PALETTES[PAL_COLDEST] = new Palette("coldest", "coldest", PAL_COLDEST);
        PALETTES[PAL_HOTTEST] = new Palette("hottest", "hottest", PAL_HOTTEST);
    }

    /**
     * Matches the file name case-insensitively, so "IRON" gives iron. Failing that, a name ending
     * in hc such as "RainbowHC" gives arctic, and "gray" gives coldest rather than the PAL_GRAY
     * slot. Anything else falls back to iron, so after init only null input returns null.
     */
    public static Palette getPaletteForName(String paletteName) {
        if (paletteName == null) {
            return null;
        }

        String lowerPalName = paletteName.toLowerCase();
        for (Palette palette : PALETTES) {
            if (TextUtils.equals(lowerPalName, palette.mFileName.toLowerCase())) {
                return palette;
            }
        }

        if (lowerPalName.endsWith("hc")) {
            return PALETTES[PAL_ARCTIC];
        }

        if (lowerPalName.equals("gray")) {
            return PALETTES[PAL_COLDEST];
        }

        return Palette.getDefault();
    }

    /**
     * Resolves the palette's file name to a raw resource id in this app's package. An unknown name
     * yields id 0, which openRawResource rejects with Resources.NotFoundException; the caller owns
     * and closes the returned stream.
     */
    public static InputStream getPaletteData(Palette palette, Context context) {
        return context.getResources().openRawResource(
                context.getResources().getIdentifier(palette.getFileName(), "raw", context.getPackageName()));
    }

    public static final class Palette {
        private String mFileName;

        private String mDisplayName;

        private int mType;

        private Palette(String fileName, String displayName, int type) {
            this.mFileName = fileName;
            this.mDisplayName = displayName;
            this.mType = type;
        }

        /**
         * Equality and hash use only the type, so two palettes compare by slot regardless of their
         * names.
         */
        @Override
        public boolean equals(Object obj) {
            return obj instanceof Palette && ((Palette) obj).mType == mType;
        }

        @Override
        public int hashCode() {
            return mType;
        }

        public String getFileName() {
            return mFileName;
        }

        public int getType() {
            return mType;
        }

        @Override
        public String toString() {
            return mDisplayName;
        }

        public static Palette getDefault() {
            return PaletteManager.PALETTES[PaletteManager.PAL_IRON];
        }

    }
}
