/*
 * Holds one tradeable item for display: name, id, image address, price, remaining time, area
 * server name, trade link and an attached SlideView. Values are set one at a time through the
 * setters, and no constructor fills them. equals and hashCode cover all eight fields, the
 * SlideView included, through that view's own equals and hashCode. toString prints the seven
 * string fields but leaves out the view.
 */
package com.snail.market.modem;

import com.snail.market.widget.SlideView;

public class Goods {
    /**
     * 商品名称
     */
    private String itemName;

    /**
     * 商品id
     */
    private String itemId;

    /**
     * 商品图片地址
     */
    private String img;

    /**
     * 商品价格
     */
    private String price;

    /**
     * 余留时间
     */
    private String remarnTime;

    /**
     * 区服名称
     */
    private String areaServerName;

    /**
     * A view object stored with the item's data. It counts in equals and hashCode but is not
     * printed by toString.
     */
    private SlideView slideView;

    /**
     * 商品交易链接
     */
    private String url;

    /**
     * Checks every field null-safely: two nulls match, null against a value fails, and otherwise
     * equals decides. The order of checks only changes which mismatch returns first.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (null == obj) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        Goods other = (Goods) obj;
        if (null == img) {
            if (null != other.img) {
                return false;
            }
        } else if (!img.equals(other.img)) {
            return false;
        }
        if (null == itemId) {
            if (null != other.itemId) {
                return false;
            }
        } else if (!itemId.equals(other.itemId)) {
            return false;
        }
        if (null == itemName) {
            if (null != other.itemName) {
                return false;
            }
        } else if (!itemName.equals(other.itemName)) {
            return false;
        }
        if (null == price) {
            if (null != other.price) {
                return false;
            }
        } else if (!price.equals(other.price)) {
            return false;
        }
        if (null == remarnTime) {
            if (null != other.remarnTime) {
                return false;
            }
        } else if (!remarnTime.equals(other.remarnTime)) {
            return false;
        }

        // Compared through SlideView.equals, so whether two items match here depends on that
        // class.
        if (null == slideView) {
            if (null != other.slideView) {
                return false;
            }
        } else if (!slideView.equals(other.slideView)) {
            return false;
        }

        if (null == url) {
            if (null != other.url) {
                return false;
            }
        } else if (!url.equals(other.url)) {
            return false;
        }

        if (null == areaServerName) {
            if (null != other.areaServerName) {
                return false;
            }
        } else if (!areaServerName.equals(other.areaServerName)) {
            return false;
        }
        return true;
    }

    public String getAreaServerName() {
        return areaServerName;
    }

    public String getImg() {
        return img;
    }

    public String getItemId() {
        return itemId;
    }

    public String getItemName() {
        return itemName;
    }

    public String getPrice() {
        return price;
    }

    public String getRemarnTime() {
        return remarnTime;
    }

    public SlideView getSlideView() {
        return slideView;
    }

    public String getUrl() {
        return url;
    }

    @Override
    public int hashCode() {
        // Starts at 1, and for each field in turn multiplies the running value by 31 and adds the
        // field's hash, or 0 for null. Int overflow wraps silently. Example: with only img set,
        // the result is (31 + img.hashCode()) multiplied by 31 seven more times. Because it covers
        // the same fields as equals, equal items hash equally.
        int prime = 31;
        int result = 1;
        result = prime * result + ((null == img) ? 0 : img.hashCode());
        result = prime * result + ((null == itemId) ? 0 : itemId.hashCode());
        result = prime * result + ((null == itemName) ? 0 : itemName.hashCode());
        result = prime * result + ((null == price) ? 0 : price.hashCode());
        result = prime * result + ((null == remarnTime) ? 0 : remarnTime.hashCode());
        result = prime * result + ((null == slideView) ? 0 : slideView.hashCode());
        result = prime * result + ((null == url) ? 0 : url.hashCode());
        result = prime * result + ((null == areaServerName) ? 0 : areaServerName.hashCode());
        return result;
    }

    /**
     * Stores the value as given, with no trimming or null handling.
     */
    public void setAreaServerName(String text) {
        areaServerName = text;
    }

    public void setImg(String img) {
        this.img = img;
    }

    public void setItemId(String itemId) {
        this.itemId = itemId;
    }

    public void setItemName(String itemName) {
        this.itemName = itemName;
    }

    public void setPrice(String price) {
        this.price = price;
    }

    public void setRemarnTime(String remarnTime) {
        this.remarnTime = remarnTime;
    }

    public void setSlideView(SlideView slideView) {
        this.slideView = slideView;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    @Override
    public String toString() {
        // Keys are quoted and values are inserted as they are, so a null field prints as null
        // inside quotes. The slide view is omitted.
        return "{" + "\"itemName\":\"" + itemName + "\""
                + ", \"itemId\":\"" + itemId + "\""
                + ", \"img\":\"" + img + "\""
                + ", \"price\":\"" + price + "\""
                + ", \"remarnTime\":\"" + remarnTime + "\""
                + ", \"url\":\"" + url + "\""
                + ",\"areaServerName\":\"" + areaServerName + "\"}";
    }
}
