/*
 * Serializable, cloneable shop profile. copy makes a shallow duplicate through clone, so the copy
 * shares references such as AuthenticationInfo with the original.
 */
package com.ralvavo.mmt.pojo;

import java.io.Serializable;

/**
 * 描 述：商铺信息 序列化对象
 */
public class ShopInfo implements Serializable, Cloneable {

    public int PerID;
    public String PerID_G;
    /**
     * 商铺名称
     **/
    public String ShopName;
    public int SupplierID;
    public String SupplierID_g;
    public String LinkMan;
    public String Address;
    public int AddressID;
    public String LinkTell;
    public String Introduce;
    /**
     * 认证状态： -1：待申请0：待审批1：审批成功2：审批失败
     **/
    public int IDCardAuthState;
    public int MFlagID;//商家类型（1：个人；2：企业）
    public int SellProCount;
    public boolean IsFavorite;
    public boolean CanFavorite;

    @Override
    public String toString() {
        // Joins the name, address ID, address, contact and introduction inside brackets. The
        // doubled comma leaves an empty slot between Address and LinkMan.
        return "[" + ShopName + "," + AddressID + "," + Address + ",," + LinkMan + "," + LinkTell + "," + Introduce + "]";
    }

    /**
     * 400 电话号码
     **/
    public String ThirdpartnarPhoneNumber;
    /**
     * 分机号
     **/
    public String ThirdpartnarPhoneNumberExtensionNumber;
    public AuthenticationInfo AuthenticationInfo;

    @Override
    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }

    /**
     * Ignores this instance and clones the argument instead. Any exception is printed and null is
     * returned, so callers must handle a null result.
     */
    public ShopInfo copy(ShopInfo shopInfo) {
        ShopInfo info = null;
        try {
            info = (ShopInfo) shopInfo.clone();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return info;
    }
}
