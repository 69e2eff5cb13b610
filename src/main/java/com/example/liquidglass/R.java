package com.example.liquidglass;

public final class R {
    private R() {}

    public static final class attr {
        private attr() { }

        public static int aberrationIntensity = 2130903040;

        public static int adaptiveLensScale = 2130903079;

        public static int adaptiveTint = 2130903080;

        public static int backdropSourceId = 2130903110;

        public static int bevelWidth = 2130903155;

        public static int blurAmount = 2130903156;

        public static int cornerRadius = 2130903358;

        public static int cornerRadiusBottomLeft = 2130903359;

        public static int cornerRadiusBottomRight = 2130903360;

        public static int cornerRadiusTopLeft = 2130903361;

        public static int cornerRadiusTopRight = 2130903362;

        public static int dispersionStrength = 2130903403;

        public static int displacementScale = 2130903404;

        public static int edgeSoftness = 2130903435;

        public static int elasticity = 2130903439;

        public static int flatEdges = 2130903501;

        public static int glassCheckedIconVisible = 2130903554;

        public static int glassCheckedTint = 2130903555;

        public static int glassChipIcon = 2130903556;

        public static int glassChipSpacingHorizontal = 2130903557;

        public static int glassChipSpacingVertical = 2130903558;

        public static int glassCloseIconVisible = 2130903559;

        public static int glassGroupCornerRadius = 2130903560;

        public static int glassHeadline = 2130903561;

        public static int glassIconTint = 2130903562;

        public static int glassInnerCornerRadius = 2130903563;

        public static int glassItemSpacing = 2130903564;

        public static int glassLeadingIcon = 2130903565;

        public static int glassListPosition = 2130903566;

        public static int glassListStyle = 2130903567;

        public static int glassMaterial = 2130903568;

        public static int glassSelectionRequired = 2130903569;

        public static int glassSingleLine = 2130903570;

        public static int glassSingleSelection = 2130903571;

        public static int glassSupportingText = 2130903572;

        public static int glassTabEntries = 2130903573;

        public static int glassTabMode = 2130903574;

        public static int glassTint = 2130903575;

        public static int glassTintStrength = 2130903576;

        public static int glassTrailingIcon = 2130903577;

        public static int glassTrailingText = 2130903578;

        public static int refractionFalloff = 2130903942;

        public static int refractionHeight = 2130903943;

        public static int refractionNoFold = 2130903944;

        public static int refractionOutward = 2130903945;

        public static int saturation = 2130903955;

        public static int sensorHighlight = 2130903968;
    }

    public static final class id {
        private id() { }

        public static int clear = 2131230821;

        public static int first = 2131230886;

        public static int fixed = 2131230892;

        public static int last = 2131230926;

        public static int merged = 2131230961;

        public static int middle = 2131230963;

        public static int regular = 2131231048;

        public static int scrollable = 2131231066;

        public static int separated = 2131231080;

        public static int single = 2131231086;
    }

    public static final class drawable {
        private drawable() { }

        public static int liquid_glass_ic_check = 2131165337;

        public static int liquid_glass_ic_close = 2131165338;
    }

    public static final class styleable {
        private styleable() { }

        public static int LiquidGlassButton_android_text = 2;

        public static int LiquidGlassButton_android_textColor = 1;

        public static int LiquidGlassButton_android_textSize = 0;

        public static int[] LiquidGlassButton = new int[]{
            android.R.attr.textSize,
            android.R.attr.textColor,
            android.R.attr.text
        };

        public static int LiquidGlassChip_android_checkable = 4;

        public static int LiquidGlassChip_android_checked = 2;

        public static int LiquidGlassChip_android_text = 3;

        public static int LiquidGlassChip_android_textColor = 1;

        public static int LiquidGlassChip_android_textSize = 0;

        public static int LiquidGlassChip_glassCheckedIconVisible = 5;

        public static int LiquidGlassChip_glassCheckedTint = 6;

        public static int LiquidGlassChip_glassChipIcon = 7;

        public static int LiquidGlassChip_glassCloseIconVisible = 8;

        public static int[] LiquidGlassChip = new int[]{
            android.R.attr.textSize,
            android.R.attr.textColor,
            android.R.attr.checked,
            android.R.attr.text,
            android.R.attr.checkable,
            com.example.liquidglass.R.attr.glassCheckedIconVisible,
            com.example.liquidglass.R.attr.glassCheckedTint,
            com.example.liquidglass.R.attr.glassChipIcon,
            com.example.liquidglass.R.attr.glassCloseIconVisible
        };

        public static int LiquidGlassChipGroup_backdropSourceId = 0;

        public static int[] LiquidGlassChipGroup = new int[]{
            com.example.liquidglass.R.attr.backdropSourceId,
            com.example.liquidglass.R.attr.glassChipSpacingHorizontal,
            com.example.liquidglass.R.attr.glassChipSpacingVertical,
            com.example.liquidglass.R.attr.glassSelectionRequired,
            com.example.liquidglass.R.attr.glassSingleLine,
            com.example.liquidglass.R.attr.glassSingleSelection
        };

        public static int LiquidGlassChipGroup_glassChipSpacingHorizontal = 1;

        public static int LiquidGlassChipGroup_glassChipSpacingVertical = 2;

        public static int LiquidGlassChipGroup_glassSelectionRequired = 3;

        public static int LiquidGlassChipGroup_glassSingleLine = 4;

        public static int LiquidGlassChipGroup_glassSingleSelection = 5;

        public static int LiquidGlassFab_android_src = 0;

        public static int LiquidGlassFab_glassIconTint = 1;

        public static int[] LiquidGlassFab = new int[]{
            android.R.attr.src,
            com.example.liquidglass.R.attr.glassIconTint
        };

        public static int LiquidGlassListGroup_backdropSourceId = 0;

        public static int LiquidGlassListGroup_cornerRadius = 1;

        public static int[] LiquidGlassListGroup = new int[]{
            com.example.liquidglass.R.attr.backdropSourceId,
            com.example.liquidglass.R.attr.cornerRadius,
            com.example.liquidglass.R.attr.glassItemSpacing,
            com.example.liquidglass.R.attr.glassListStyle
        };

        public static int LiquidGlassListGroup_glassItemSpacing = 2;

        public static int LiquidGlassListGroup_glassListStyle = 3;

        public static int LiquidGlassListItem_android_textColor = 0;

        public static int LiquidGlassListItem_glassGroupCornerRadius = 1;

        public static int LiquidGlassListItem_glassHeadline = 2;

        public static int LiquidGlassListItem_glassInnerCornerRadius = 3;

        public static int LiquidGlassListItem_glassLeadingIcon = 4;

        public static int LiquidGlassListItem_glassListPosition = 5;

        public static int LiquidGlassListItem_glassSupportingText = 6;

        public static int LiquidGlassListItem_glassTrailingIcon = 7;

        public static int LiquidGlassListItem_glassTrailingText = 8;

        public static int[] LiquidGlassListItem = new int[]{
            android.R.attr.textColor,
            com.example.liquidglass.R.attr.glassGroupCornerRadius,
            com.example.liquidglass.R.attr.glassHeadline,
            com.example.liquidglass.R.attr.glassInnerCornerRadius,
            com.example.liquidglass.R.attr.glassLeadingIcon,
            com.example.liquidglass.R.attr.glassListPosition,
            com.example.liquidglass.R.attr.glassSupportingText,
            com.example.liquidglass.R.attr.glassTrailingIcon,
            com.example.liquidglass.R.attr.glassTrailingText
        };

        public static int LiquidGlassTabBar_glassTabEntries = 0;

        public static int[] LiquidGlassTabBar = new int[]{
            com.example.liquidglass.R.attr.glassTabEntries
        };

        public static int LiquidGlassTabLayout_glassTabEntries = 0;

        public static int LiquidGlassTabLayout_glassTabMode = 1;

        public static int[] LiquidGlassTabLayout = new int[]{
            com.example.liquidglass.R.attr.glassTabEntries,
            com.example.liquidglass.R.attr.glassTabMode
        };

        public static int LiquidGlassView_aberrationIntensity = 0;

        public static int LiquidGlassView_adaptiveLensScale = 1;

        public static int LiquidGlassView_adaptiveTint = 2;

        public static int LiquidGlassView_backdropSourceId = 3;

        public static int LiquidGlassView_bevelWidth = 4;

        public static int LiquidGlassView_blurAmount = 5;

        public static int LiquidGlassView_cornerRadius = 6;

        public static int LiquidGlassView_cornerRadiusBottomLeft = 7;

        public static int LiquidGlassView_cornerRadiusBottomRight = 8;

        public static int LiquidGlassView_cornerRadiusTopLeft = 9;

        public static int LiquidGlassView_cornerRadiusTopRight = 10;

        public static int LiquidGlassView_dispersionStrength = 11;

        public static int LiquidGlassView_displacementScale = 12;

        public static int LiquidGlassView_edgeSoftness = 13;

        public static int LiquidGlassView_elasticity = 14;

        public static int LiquidGlassView_flatEdges = 15;

        public static int LiquidGlassView_glassMaterial = 16;

        public static int LiquidGlassView_glassTint = 17;

        public static int LiquidGlassView_glassTintStrength = 18;

        public static int LiquidGlassView_refractionFalloff = 19;

        public static int LiquidGlassView_refractionHeight = 20;

        public static int LiquidGlassView_refractionNoFold = 21;

        public static int LiquidGlassView_refractionOutward = 22;

        public static int LiquidGlassView_saturation = 23;

        public static int LiquidGlassView_sensorHighlight = 24;

        public static int[] LiquidGlassView = new int[]{
            com.example.liquidglass.R.attr.aberrationIntensity,
            com.example.liquidglass.R.attr.adaptiveLensScale,
            com.example.liquidglass.R.attr.adaptiveTint,
            com.example.liquidglass.R.attr.backdropSourceId,
            com.example.liquidglass.R.attr.bevelWidth,
            com.example.liquidglass.R.attr.blurAmount,
            com.example.liquidglass.R.attr.cornerRadius,
            com.example.liquidglass.R.attr.cornerRadiusBottomLeft,
            com.example.liquidglass.R.attr.cornerRadiusBottomRight,
            com.example.liquidglass.R.attr.cornerRadiusTopLeft,
            com.example.liquidglass.R.attr.cornerRadiusTopRight,
            com.example.liquidglass.R.attr.dispersionStrength,
            com.example.liquidglass.R.attr.displacementScale,
            com.example.liquidglass.R.attr.edgeSoftness,
            com.example.liquidglass.R.attr.elasticity,
            com.example.liquidglass.R.attr.flatEdges,
            com.example.liquidglass.R.attr.glassMaterial,
            com.example.liquidglass.R.attr.glassTint,
            com.example.liquidglass.R.attr.glassTintStrength,
            com.example.liquidglass.R.attr.refractionFalloff,
            com.example.liquidglass.R.attr.refractionHeight,
            com.example.liquidglass.R.attr.refractionNoFold,
            com.example.liquidglass.R.attr.refractionOutward,
            com.example.liquidglass.R.attr.saturation,
            com.example.liquidglass.R.attr.sensorHighlight
        };
    }

    public static final class anim {
        private anim() { }

        public static int liquid_glass_dialog_exit = 2130772001;

        public static int liquid_glass_dialog_none = 2130772002;
    }

    public static final class string {
        private string() { }

        public static int liquid_glass_chip_close_description = 2131689527;
    }

    public static final class style {
        private style() { }

        public static int Animation_LiquidGlass_Dialog = 2131755014;
    }

}
