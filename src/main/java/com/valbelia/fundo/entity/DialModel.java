/*
 * Describes one watch dial as a Serializable bean. It carries descriptive fields (id, name,
 * feature string, size, screen and background options), which ApiService and DialPushService
 * return, along with local state such as the save path, selection flags and background image
 * paths. Background paths are kept in one string joined by '|', and every background helper splits
 * it the same way. isDownloaded checks the file system, not just the stored flag.
 * covertToWatchFaceItem turns the nullable boxed fields into the defaults that WatchFaceItem
 * receives.
 */
package com.valbelia.fundo.entity;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;

import com.obvelio.fundo.WatchFace.WatchFaceItem;

import java.io.File;
import java.io.Serializable;

public class DialModel implements Serializable {
    /**
     * Kept as a string; covertToWatchFaceItem parses it as an int and uses -1 when it is null or
     * empty.
     */
    private String dialPanelId;
    private String name;
    private String dialFeaturesRaw;
    private Boolean supportSwitchBg;
    /**
     * Boxed so absent values stay null; getWidth, getHeight and getDialSize report null as 0,
     * while getColorMode returns colorMode unchanged, null included.
     */
    private Integer width;
    private Integer height;
    private Long dialSize;
    private Integer colorMode;
    /**
     * getScreenType reads null as false, yet covertToWatchFaceItem passes the negation, so null
     * becomes true there.
     */
    private Boolean screenType;
    /*预览图Url存放路径*/
    private String prePath;
    /*查询存放路径*/
    private String path;
    /*背景图路径*/
    private String backgroundPath;
    /*透明图路由*/
    private String transPreviewPath;
    /*是否已经被下载*/
    private boolean isDownloaded;
    /*保存路径*/
    private String savePath;
    /*是否已经选择此表盘*/
    private boolean isSelected;
    private boolean isShowMore;
    /*是否选择个性化壁纸*/
    private boolean isSelectBackground;
    /*透明或前景图*/
    private Bitmap previewForeground;
    /**
     * 是否支持多壁纸
     */
    private Boolean supportMultiBackground;
    /**
     * 最大数量
     */
    private int maxSupportBackgroundNumber;

    /**
     * Returns the raw Boolean, which may be null, unlike isSupportSwitchBg, which turns null into
     * false.
     */
    public Boolean getSupportMultiBackground() {
        return supportMultiBackground;
    }

    public void setSupportMultiBackground(Boolean supportMultiBackground) {
        this.supportMultiBackground = supportMultiBackground;
    }

    /**
     * A primitive, so it is 0 until set.
     */
    public int getMaxSupportBackgroundNumber() {
        return maxSupportBackgroundNumber;
    }

    public void setMaxSupportBackgroundNumber(int maxSupportBackgroundNumber) {
        this.maxSupportBackgroundNumber = maxSupportBackgroundNumber;
    }

    public Integer getWidth() {
        return width == null ? 0 : width;
    }

    public void setWidth(Integer width) {
        this.width = width;
    }

    public Integer getHeight() {
        return height == null ? 0 : height;
    }

    public void setHeight(Integer height) {
        this.height = height;
    }

    public Long getDialSize() {
        // The int 0 and the unboxed Long are both widened to long, and the result is boxed back
        // into a Long.
        return dialSize == null ? 0 : dialSize;
    }

    public void setDialSize(Long dialSize) {
        this.dialSize = dialSize;
    }

    public Integer getColorMode() {
        return colorMode;
    }

    public void setColorMode(Integer colorMode) {
        this.colorMode = colorMode;
    }

    public Boolean getScreenType() {
        return screenType == null ? false : screenType;
    }

    public void setScreenType(Boolean screenType) {
        this.screenType = screenType;
    }

    public void setSelected(boolean selected) {
        isSelected = selected;
    }

    public boolean isSelected() {
        return isSelected;
    }

    public void setDownloaded(boolean downloaded) {
        isDownloaded = downloaded;
    }

    public void setSavePath(String savePath) {
        this.savePath = savePath;
    }

    /**
     * True only when the flag is set and the file at savePath exists right now, so a deleted file
     * makes this false while the stored flag stays true.
     */
    public boolean isDownloaded() {
        return isDownloaded && isExistSavePathFile();
    }

    public String getSavePath() {
        return savePath;
    }

    /**
     * A null or empty savePath counts as missing; otherwise the file system is queried on each
     * call.
     */
    public boolean isExistSavePathFile() {
        if (TextUtils.isEmpty(savePath)) {
            return false;
        }
        File dialDataFile = new File(savePath);
        return dialDataFile.exists();
    }


    public boolean isShowMore() {
        return isShowMore;
    }

    public void setShowMore(boolean showMore) {
        isShowMore = showMore;
    }

    public void setSelectBackground(boolean selectBackground) {
        isSelectBackground = selectBackground;
    }

    public boolean isSelectBackground() {
        return isSelectBackground;
    }

    public void setBackgroundPath(String backgroundPath) {
        this.backgroundPath = backgroundPath;
    }

    public String getBackgroundPath() {
        return backgroundPath;
    }

    /**
     * Splits on a literal bar, escaped because split takes a regex, and returns null for a null or
     * empty string. split drops trailing empty entries, so "a|b|" gives [a, b] while "a||b" gives
     * [a, "", b].
     */
    public String[] getBackgroundPathArray() {
        if (TextUtils.isEmpty(backgroundPath)) {
            return null;
        }
        return backgroundPath.split("\\|");
    }

    /**
     * Empty entries are skipped instead of failing, so "a||b" passes when a and b exist. Having no
     * entries at all gives false; "|", for example, splits to an empty array. Any exception is
     * logged and also gives false.
     */
    public boolean isAllBackgroundExist() {
        try {
            String[] backgroundPathArray = getBackgroundPathArray();
            if (backgroundPathArray == null || backgroundPathArray.length <= 0) {
                return false;
            }
            for (int i = 0; i < backgroundPathArray.length; i++) {
                String path = backgroundPathArray[i];
                if (TextUtils.isEmpty(path)) {
                    continue;
                }
                File file = new File(path);
                if (!file.exists()) {
                    return false;
                }
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;

    }

    /**
     * Returns an empty string, never null, when nothing is stored.
     */
    public String getFirstBackgroundPath() {
        String[] backgroundPathArray = getBackgroundPathArray();
        if (backgroundPathArray == null || backgroundPathArray.length <= 0) {
            return "";
        } else {
            return backgroundPathArray[0];
        }
    }

    /**
     * Decodes each path in order, so the slots line up by index with getBackgroundPathArray.
     * decodeFile gives null for a file it cannot decode, so slots can be null, and after a caught
     * exception the partly filled array is returned.
     */
    public Bitmap[] getBackgroundBitmaps() {
        Bitmap[] bitmaps = null;
        try {
            String[] backgroundPathArray = getBackgroundPathArray();
            if (backgroundPathArray == null || backgroundPathArray.length <= 0) {
                return null;
            }
            bitmaps = new Bitmap[backgroundPathArray.length];
            for (int i = 0; i < backgroundPathArray.length; i++) {
                bitmaps[i] = BitmapFactory.decodeFile(backgroundPathArray[i]);
            }
            return bitmaps;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return bitmaps;

    }

    /**
     * Absent values map to defaults: a null or empty dialPanelId becomes -1, numbers become 0, and
     * the switch and multi-background flags become false. screenType is inverted, so null or false
     * gives true. A non-numeric id such as "12a" makes Integer.parseInt throw
     * NumberFormatException, which is not caught here.
     */
    public WatchFaceItem covertToWatchFaceItem() {
        return new WatchFaceItem(
                TextUtils.isEmpty(dialPanelId) ? -1 : Integer.parseInt(dialPanelId),
                name,
                dialFeaturesRaw,
                width == null ? 0 : width,
                height == null ? 0 : height,
                dialSize == null ? 0 : dialSize,
                screenType == null ? true : !screenType,
                supportSwitchBg == null ? false : supportSwitchBg,
                supportMultiBackground == null ? false : supportMultiBackground
        );
    }

    /**
     * Uses the same split, so with "a|b|" the trailing empty entry is dropped and b is returned;
     * with one path it matches getFirstBackgroundPath.
     */
    public String getLastBackgroundPath() {
        String[] backgroundPathArray = getBackgroundPathArray();
        if (backgroundPathArray == null || backgroundPathArray.length <= 0) {
            return "";
        } else {
            return backgroundPathArray[backgroundPathArray.length - 1];
        }
    }

    /**
     * Counts with the same split rule, so "a||b" counts 3 and "a|b|" counts 2; null or empty gives
     * 0.
     */
    public int getBackgroundPathNumber() {
        if (TextUtils.isEmpty(backgroundPath)) {
            return 0;
        }
        String[] split = backgroundPath.split("\\|");
        return split == null ? 0 : split.length;
    }

    public String getDialPanelId() {
        return dialPanelId;
    }

    public void setDialPanelId(String dialPanelId) {
        this.dialPanelId = dialPanelId;
    }

    public String getPrePath() {
        return prePath;
    }

    public void setPrePath(String prePath) {
        this.prePath = prePath;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public void setTransPreviewPath(String transPreviewPath) {
        this.transPreviewPath = transPreviewPath;
    }

    public String getTransPreviewPath() {
        return transPreviewPath;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDialFeaturesRaw() {
        return dialFeaturesRaw;
    }

    public void setDialFeaturesRaw(String dialFeaturesRaw) {
        this.dialFeaturesRaw = dialFeaturesRaw;
    }

    public void setSupportSwitchBg(Boolean supportSwitchBg) {
        this.supportSwitchBg = supportSwitchBg;
    }

    public Boolean isSupportSwitchBg() {
        return supportSwitchBg == null ? false : supportSwitchBg;
    }

    public void setPreviewForeground(Bitmap previewForeground) {
        this.previewForeground = previewForeground;
    }

    public Bitmap getPreviewForeground() {
        return previewForeground;
    }

    /**
     * Leaves out colorMode, supportMultiBackground and maxSupportBackgroundNumber;
     * previewForeground appears through Bitmap's own toString.
     */
    @Override
    public String toString() {
        return "DialModel{" +
                "dialPanelId='" + dialPanelId + '\'' +
                ", name='" + name + '\'' +
                ", dialFeaturesRaw='" + dialFeaturesRaw + '\'' +
                ", supportSwitchBg=" + supportSwitchBg +
                ", width=" + width +
                ", height=" + height +
                ", dialSize=" + dialSize +
                ", screenType=" + screenType +
                ", prePath='" + prePath + '\'' +
                ", path='" + path + '\'' +
                ", transPreviewPath='" + transPreviewPath + '\'' +
                ", isDownloaded=" + isDownloaded +
                ", savePath='" + savePath + '\'' +
                ", isSelected=" + isSelected +
                ", isShowMore=" + isShowMore +
                ", isSelectBackground=" + isSelectBackground +
                ", backgroundPath='" + backgroundPath + '\'' +
                ", previewForeground=" + previewForeground +
                '}';
    }
}
