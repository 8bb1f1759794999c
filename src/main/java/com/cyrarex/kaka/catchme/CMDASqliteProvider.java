/*
 * Reads and writes local SQLite rows for accounts, activities, butterflies, typed lottery rewards,
 * catch actions and messages, converting between rows and model objects. Most SQL comes from
 * string resource templates filled by String.format, with string values passed through
 * escapeSqlValue or getEscapeString so single quotes are doubled. Each method that runs SQL wraps
 * it in a transaction on the shared helper, marks it successful only when no SQLException was
 * thrown, and ends it in a finally block; failures are logged and become a sentinel such as null,
 * -1, 0 or false. Dates are written and parsed with one shared yyyy-MM-dd HH:mm:ss formatter, so
 * stored text parses back on read. The butterfly readers call getLotteryModels for each butterfly
 * after their own transaction has ended, and several writers read a stored value first and then
 * write a value derived from it in a second transaction.
 */
package com.cyrarex.kaka.catchme;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.taobao.util.TaoLog;

import com.cyrarex.kaka.R;
import com.cyrarex.kaka.catchme.model.CMAccountModel;
import com.cyrarex.kaka.catchme.model.CMActivityModel;
import com.cyrarex.kaka.catchme.model.CMBonusModel;
import com.cyrarex.kaka.catchme.model.CMButterflyModel;
import com.cyrarex.kaka.catchme.model.CMCatchActionModel;
import com.cyrarex.kaka.catchme.model.CMCollectionPointsModel;
import com.cyrarex.kaka.catchme.model.CMJokeModel;
import com.cyrarex.kaka.catchme.model.CMKakaPrivilegeModel;
import com.cyrarex.kaka.catchme.model.CMLotteryModel;
import com.cyrarex.kaka.catchme.model.CMMsgCatchActionModel;
import com.cyrarex.kaka.catchme.model.CMOfflineModel;
import com.cyrarex.kaka.catchme.model.CMOrientedCouponModel;
import com.cyrarex.kaka.catchme.model.CMPOIModel;
import com.cyrarex.kaka.catchme.model.CMPersonalInfoModel;
import com.cyrarex.kaka.catchme.model.CMShopCouponModel;
import com.cyrarex.kaka.login.Login;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.IllegalFormatException;
import java.util.Locale;

/**
 * An instance owns one connection helper, created in the main constructor and released by
 * compulsoryCloseCurrentDb; every query and update below goes through that helper.
 */
public final class CMDASqliteProvider {

    /**
     * Source of every SQL template string resource and of the schema version number, through
     * getString and getResources.
     */
    Context mCtx;
    /**
     * Shared connection helper. Methods ask it for a readable or writable database at each step
     * instead of keeping an SQLiteDatabase reference, so begin, work and end all go through the
     * same helper.
     */
    CMSqliteConnectionHelper mDbCon;
    /**
     * The one formatter used both to write dates into SQL text and to parse them back from
     * cursors, so a stored value keeps the same shape in both directions.
     */
    SimpleDateFormat fmt;

    /**
     * Main constructor: reads the schema version from a string resource and passes it to the
     * connection helper.
     */
    public CMDASqliteProvider(Context ctx) {
        this.mCtx = ctx;
        // Integer.valueOf accepts only plain decimal text, so a resource value that is not an
        // integer throws NumberFormatException and construction fails before the helper exists.
        int curV = Integer.valueOf(mCtx.getString(R.string.str_catchme_localpersistence_current_version_number));
        TaoLog.Logd("cm_db", "detected current db version: " + String.valueOf(curV));

        Login.getInstance(mCtx).getUserId();

        // The version read above goes to the helper, which compares it with the version of the
        // database on the device when it opens it.
        mDbCon = new CMSqliteConnectionHelper(ctx, curV);
        // Locale.US keeps the digits and separators of the pattern the same whatever the device
        // locale is, so text written on one device parses the same way later.
        fmt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
    }

    /**
     * Leaves mCtx, mDbCon and fmt unset. Any method that runs SQL on such an instance throws
     * NullPointerException, and only compulsoryCloseCurrentDb checks mDbCon for null.
     */
    @Deprecated
    public CMDASqliteProvider(Context ctx, int dbVersion) {
    }

    /**
     * Closes the helper's database. The null check lets this run on instances made by the
     * deprecated constructor, and the log line is written in that case too.
     */
    public void compulsoryCloseCurrentDb(){
        TaoLog.Logd("cm_db", "sqlite has been closed");
        if (mDbCon != null){
            mDbCon.close();
        }
    }

    /**
     * Looks up the numeric id stored for an account name and returns column 0 of the first result
     * row. Returns -1 when no row matches or an SQLException is thrown.
     */
    public int getUID(String acc) {
        int returningValue = -1;

        // A read transaction around a single query: if the query throws, setTransactionSuccessful
        // is skipped and endTransaction rolls back.
        mDbCon.getReadableDatabase().beginTransaction();
        try {
            // The account is escaped before it goes into the template, so a value like a'b is
            // written as a''b and stays inside its quoted SQL literal.
            String qryStrBase = mCtx.getString(R.string.str_catchme_bizlogic_GetAccountIdByAccount_cmd);
            Cursor cur = mDbCon.getReadableDatabase().rawQuery(String.format(qryStrBase, escapeSqlValue(acc)),
                    null);
            // With a null cursor the method returns -1, because returningValue was never changed.
            if (cur != null) {
                cur.moveToFirst();
                // The loop body runs at most once because of the break, so if several rows match,
                // the first row the query returns decides the id.
                while (!cur.isAfterLast()) {
                    // find the acc
                    returningValue = cur.getInt(0);
                    break;
                }

                cur.close();
            }

            mDbCon.getReadableDatabase().setTransactionSuccessful();
        } catch (SQLException e) {
            // Returning here still runs the finally block, so the transaction ends before -1
            // reaches the caller.
            return -1;
        } finally
        {
            mDbCon.getReadableDatabase().endTransaction();
        }
        return returningValue;
    }

    /**
     * Returns null without querying. The uid-based overload below does the lookup.
     */
    @Deprecated
    public ArrayList<CMActivityModel> getActivityModels(String acc) {
        ArrayList<CMActivityModel> returningValue = null;
        return returningValue;
    }

    /**
     * Builds one CMActivityModel per row for the given uid. Returns null both when no row matches
     * and on SQLException, never an empty list, because the list is created only when the first
     * row is seen.
     */
    public ArrayList<CMActivityModel> getActivityModels(long uid) {
        ArrayList<CMActivityModel> returningValue = null;
        mDbCon.getReadableDatabase().beginTransaction();
        try {
            // The uid goes into the template as a number through String.format, so no escaping is
            // needed for it.
            String qryStr = String.format(
                    mCtx.getString(R.string.str_catchme_bizlogic_GetActivityModelsByAccountId_cmd),
                    uid);
            TaoLog.Logd("cm_db", "query string: " + qryStr);
            Cursor cur = mDbCon.getReadableDatabase().rawQuery(qryStr, null);

            if (cur != null) {

                cur.moveToFirst();
                while (!cur.isAfterLast()) {
                    // Creating the list lazily is what makes an empty result come back as null.
                    // Callers must null-check rather than test isEmpty.
                    if (returningValue == null) {
                        returningValue = new ArrayList<CMActivityModel>();
                    }

                    // prepare new activity model
                    CMActivityModel a = new CMActivityModel();

                    // loop through columns, and assign value to each variable
                    for (int i = 0; i < cur.getColumnNames().length; i++) {
                        // Columns are matched by name, not position, so the query may return them
                        // in any order. Columns that match no name are ignored, and a model field
                        // with no matching column keeps its default value.
                        String keyName = cur.getColumnName(i);

                        if ("aid".equals(keyName)) {
                            a.id = cur.getLong(i);
                        }

                        if ("name".equals(keyName)) {
                            a.name = cur.getString(i);
                        }

                        if ("desc".equals(keyName)) {
                            a.desc = cur.getString(i);
                        }

                        if ("detail_wap_url".equals(keyName)) {
                            a.detailWapUrl = cur.getString(i);
                        }

                        // Date text that fails to parse sets the field to null and does not abort
                        // the row, so one bad date leaves the other fields of the activity filled.
                        if ("start_date".equals(keyName)) {
                            try {
                                a.startDate = fmt.parse(cur.getString(i));
                            } catch (ParseException e) {
                                a.startDate = null;
                            }
                        }

                        if ("expired_date".equals(keyName)) {
                            try {
                                a.expiredDate = fmt.parse(cur.getString(i));
                            } catch (ParseException e) {
                                a.expiredDate = null;
                            }
                        }

                        // butterfly_quantity is read as an int. UpdateActivityButterflyQuantity is
                        // the method that later overwrites this value.
                        if ("butterfly_quantity".equals(keyName)) {
                            a.butterflyQuantity = cur.getInt(i);
                        }

                        // The list string is stored as raw text. addActivity writes it through
                        // getEscapeString, which turns a null list into empty text.
                        if ("butterfly_list_str".equals(keyName)) {
                            a.butterflyListString = cur.getString(i);
                        }
                    }

                    // add it to the list
                    returningValue.add(a);

                    // move to next
                    cur.moveToNext();

                }

                cur.close();
            }

            // Reached only when no SQLException was raised. Otherwise endTransaction in the
            // finally block rolls the read transaction back.
            mDbCon.getReadableDatabase().setTransactionSuccessful();
        } catch (SQLException e) {
            TaoLog.Logd("cm_db", "err: " + e.toString());

            // Any rows mapped before the failure are dropped, so callers see null and never a
            // partial list.
            returningValue = null;
        } finally {
            mDbCon.getReadableDatabase().endTransaction();
        }

        return returningValue;
    }

    /**
     * Returns null without querying. The uid-based overload below does the lookup.
     */
    @Deprecated
    public ArrayList<CMButterflyModel> getButterflyModels(String acc, long aid) {
        ArrayList<CMButterflyModel> returningValue = null;
        return returningValue;
    }

    /**
     * Maps every butterfly row for the user and activity. Then, in the finally block, it attaches
     * each butterfly's lottery list through getLotteryModels. That loop runs after endTransaction,
     * so each lottery lookup opens and ends its own transaction instead of nesting inside this
     * one.
     */
    public ArrayList<CMButterflyModel> getButterflyModels(long uid, long aid) {
        // The transaction starts before the list variable exists. Any exception from here on still
        // reaches the finally block that ends it.
        mDbCon.getReadableDatabase().beginTransaction();
        ArrayList<CMButterflyModel> returningValue = null;

        try {
            String qryStr = String
                    .format(mCtx.getString(R.string.str_catchme_bizlogic_GetButterflyModelsByAccountAndActivityId),
                            uid, aid);
            TaoLog.Logd("cm_db", qryStr);
            Cursor cur = mDbCon.getReadableDatabase().rawQuery(qryStr, null);

            if (cur != null) {
                cur.moveToFirst();

                while (!cur.isAfterLast()) {
                    if (returningValue == null) {
                        returningValue = new ArrayList<CMButterflyModel>();
                    }

                    CMButterflyModel b = new CMButterflyModel();
                    // Same name-matched column loop as getActivityModels, filling the butterfly
                    // fields. Unknown columns are ignored, and missing ones leave defaults.
                    for (int i = 0; i < cur.getColumnNames().length; i++) {
                        String keyName = cur.getColumnName(i);

                        if ("bid".equals(keyName)) {
                            b.id = cur.getLong(i);
                        }

                        if ("aid".equals(keyName)) {
                            b.aid = cur.getLong(i);
                        }

                        if ("name".equals(keyName)) {
                            b.name = cur.getString(i);
                        }

                        if ("uri1".equals(keyName)) {
                            b.uri1 = cur.getString(i);
                        }

                        if ("uri2".equals(keyName)) {
                            b.uri2 = cur.getString(i);
                        }

                        if ("uri3".equals(keyName)) {
                            b.uri3 = cur.getString(i);
                        }

                        if ("type".equals(keyName)) {
                            b.type = cur.getInt(i);
                        }

                        // shop_coupon_id, shop_seller_id and luckydraw_id are read as text, the
                        // same form addButterfly writes them in through escapeSqlValue.
                        if ("shop_coupon_id".equals(keyName)) {
                            b.couponId = cur.getString(i);
                        }

                        if ("shop_seller_id".equals(keyName)) {
                            b.sellerId = cur.getString(i);
                        }

                        if ("luckydraw_id".equals(keyName)) {
                            b.luckyDrawId = cur.getString(i);
                        }

                        if ("start_date".equals(keyName)) {
                            try {
                                b.startDate = fmt.parse(cur.getString(i));
                            } catch (ParseException e) {
                                b.startDate = null;
                            }
                        }

                        if ("expired_date".equals(keyName)) {
                            try {
                                b.expiredDate = fmt.parse(cur.getString(i));
                            } catch (ParseException e) {
                                b.expiredDate = null;
                            }
                        }

                        // slot_idx is stored as an int and copied unchanged.
                        if ("slot_idx".equals(keyName)) {
                            b.slotIdx = cur.getInt(i);
                        }

                        // catched_date fills lastCatchedDate and catched_counter fills
                        // catchedCounter. These are the two values addButterfly derives before
                        // each insert.
                        if ("catched_date".equals(keyName)) {
                            try {
                                b.lastCatchedDate = fmt.parse(cur.getString(i));
                            } catch (ParseException e) {
                                b.lastCatchedDate = null;
                            }
                        }

                        if ("catched_counter".equals(keyName)) {
                            b.catchedCounter = cur.getInt(i);
                        }

                        // throwable is an int column copied into the model as is.
                        if ("throwable".equals(keyName)) {
                            b.throwable = cur.getInt(i);
                        }
                    }

                    returningValue.add(b);

                    // move to next
                    cur.moveToNext();
                }
            }

            cur.close();
            mDbCon.getReadableDatabase().setTransactionSuccessful();
        } catch (SQLException e) {
            // On SQLException the list is dropped. That also skips the lottery loop below, which
            // needs a non-empty list.
            returningValue = null;
        } finally {
            // Ending the transaction first means the lottery queries below run outside this read
            // transaction.
            mDbCon.getReadableDatabase().endTransaction();

            // load lottery models
            if (returningValue != null && returningValue.size() > 0) {
                TaoLog.Logd("cm_get_lottery",
                        "blist.size: " + String.valueOf(returningValue.size()));
                for (CMButterflyModel b : returningValue) {

                    TaoLog.Logd("cm_get_lottery", "b.id: " + String.valueOf(b.id));

                    // One extra query per butterfly: a list of three butterflies leads to three
                    // getLotteryModels calls, each with its own transaction.
                    b.lotteryModelList = getLotteryModels(uid, b.id);

                    // A null lottery list is logged as size 0, because getLotteryModels returns
                    // null when it finds no rows.
                    TaoLog.Logd(
                            "cm_get_lottery",
                            "b.lotteryModelList.size: "
                                    + String.valueOf(b.lotteryModelList == null ? 0 : b.lotteryModelList.size()));

                    // The last element becomes the butterfly's current lotteryModel. For a list of
                    // three lotteries that is index 2, taken in whatever order the lottery query
                    // returns rows. When the list is null or empty, lotteryModel is left
                    // unchanged.
                    if (b.lotteryModelList != null && b.lotteryModelList.size() > 0) {
                        b.lotteryModel = b.lotteryModelList.get(b.lotteryModelList.size() - 1);
                    }
                }
            } else {
                TaoLog.Logd("cm_get_lottery", "blist null or size()=0");
            }
        }

        return returningValue;
    }

    /**
     * Same flow as getButterflyModels, but over the personal-butterfly template. It reads one
     * extra column, lid, and attaches lottery lists the same way once its own transaction has
     * ended.
     */
    public ArrayList<CMButterflyModel> getPersonalButterflyModels(long uid, long aid) {
        mDbCon.getReadableDatabase().beginTransaction();
        ArrayList<CMButterflyModel> returningValue = null;

        try {
            String qryStr = String
                    .format(mCtx.getString(R.string.str_catchme_bizlogic_GetPersoanlButterflyModelsByAccountAndActivityId),
                            uid, aid);
            TaoLog.Logd("cm_db", qryStr);
            Cursor cur = mDbCon.getReadableDatabase().rawQuery(qryStr, null);

            // The rest of the mapping matches getButterflyModels, so a change to one column
            // mapping usually has to be made in both methods.
            if (cur != null) {
                cur.moveToFirst();

                while (!cur.isAfterLast()) {
                    if (returningValue == null) {
                        returningValue = new ArrayList<CMButterflyModel>();
                    }

                    CMButterflyModel b = new CMButterflyModel();
                    for (int i = 0; i < cur.getColumnNames().length; i++) {
                        String keyName = cur.getColumnName(i);

                        if ("bid".equals(keyName)) {
                            b.id = cur.getLong(i);
                        }

                        if ("aid".equals(keyName)) {
                            b.aid = cur.getLong(i);
                        }

                        // lid is the only column this mapping reads that getButterflyModels does
                        // not.
                        if ("lid".equals(keyName)) {
                            b.lid = cur.getLong(i);
                        }

                        if ("name".equals(keyName)) {
                            b.name = cur.getString(i);
                        }

                        if ("uri1".equals(keyName)) {
                            b.uri1 = cur.getString(i);
                        }

                        if ("uri2".equals(keyName)) {
                            b.uri2 = cur.getString(i);
                        }

                        if ("uri3".equals(keyName)) {
                            b.uri3 = cur.getString(i);
                        }

                        if ("type".equals(keyName)) {
                            b.type = cur.getInt(i);
                        }

                        if ("shop_coupon_id".equals(keyName)) {
                            b.couponId = cur.getString(i);
                        }

                        if ("shop_seller_id".equals(keyName)) {
                            b.sellerId = cur.getString(i);
                        }

                        if ("luckydraw_id".equals(keyName)) {
                            b.luckyDrawId = cur.getString(i);
                        }

                        if ("start_date".equals(keyName)) {
                            try {
                                b.startDate = fmt.parse(cur.getString(i));
                            } catch (ParseException e) {
                                b.startDate = null;
                            }
                        }

                        if ("expired_date".equals(keyName)) {
                            try {
                                b.expiredDate = fmt.parse(cur.getString(i));
                            } catch (ParseException e) {
                                b.expiredDate = null;
                            }
                        }

                        if ("slot_idx".equals(keyName)) {
                            b.slotIdx = cur.getInt(i);
                        }

                        if ("catched_date".equals(keyName)) {
                            try {
                                b.lastCatchedDate = fmt.parse(cur.getString(i));
                            } catch (ParseException e) {
                                b.lastCatchedDate = null;
                            }
                        }

                        if ("catched_counter".equals(keyName)) {
                            b.catchedCounter = cur.getInt(i);
                        }

                        if ("throwable".equals(keyName)) {
                            b.throwable = cur.getInt(i);
                        }
                    }

                    // Each row adds one model, and rows are kept in query order.
                    returningValue.add(b);

                    // move to next
                    cur.moveToNext();
                }
            }

            cur.close();
            mDbCon.getReadableDatabase().setTransactionSuccessful();
        } catch (SQLException e) {
            returningValue = null;
        } finally {
            // As in getButterflyModels, the lottery lookups below run after this transaction has
            // ended.
            mDbCon.getReadableDatabase().endTransaction();

            // load lottery models
            if (returningValue != null && returningValue.size() > 0) {
                TaoLog.Logd("cm_get_lottery",
                        "blist.size: " + String.valueOf(returningValue.size()));
                for (CMButterflyModel b : returningValue) {

                    TaoLog.Logd("cm_get_lottery", "b.id: " + String.valueOf(b.id));

                    // The lookup uses uid and butterfly id, not the lid read above, so the list
                    // matches what getButterflyModels would attach for the same bid.
                    b.lotteryModelList = getLotteryModels(uid, b.id);

                    TaoLog.Logd(
                            "cm_get_lottery",
                            "b.lotteryModelList.size: "
                                    + String.valueOf(b.lotteryModelList == null ? 0 : b.lotteryModelList.size()));

                    // The last lottery in the list becomes the current one. A null or empty list
                    // leaves lotteryModel untouched.
                    if (b.lotteryModelList != null && b.lotteryModelList.size() > 0) {
                        b.lotteryModel = b.lotteryModelList.get(b.lotteryModelList.size() - 1);
                    }
                }
            } else {
                TaoLog.Logd("cm_get_lottery", "blist null or size()=0");
            }
        }

        return returningValue;
    }

    /**
     * Returns null without querying. The uid-based overload below does the lookup.
     */
    @Deprecated
    public ArrayList<CMLotteryModel> getLotteryModels(String acc, int bid) {
        ArrayList<CMLotteryModel> returningValue = null;
        return returningValue;
    }

    /**
     * Builds typed lottery models from rows whose columns sit at fixed positions. Columns 0 to 9
     * are shared by every type, and each subtype reads its own block from 10 up to 46. Returns
     * null when the query yields no rows or on SQLException. If every row has an unknown type, the
     * result is an empty list instead.
     */
    public ArrayList<CMLotteryModel> getLotteryModels(long uid, long bid) {
        mDbCon.getReadableDatabase().beginTransaction();
        ArrayList<CMLotteryModel> returningValue = null;

        try {
            String qryStr = String
                    .format(mCtx.getString(R.string.str_catchme_bizlogic_GetLotteryModelsByAccountIdAndButterflyId),
                            uid, bid);
            TaoLog.Logd("cm_db", "lottery req cmd: " + qryStr);
            Cursor cur = mDbCon.getReadableDatabase().rawQuery(qryStr, null);

            if (cur != null) {
                cur.moveToFirst();
                // The loop ends when the cursor passes the last row. A row with an unknown type
                // still reaches moveToNext at the bottom, so it cannot stall the loop.
                while (!cur.isAfterLast()) {
                    // The list is created on the first row even if that row's type is unknown,
                    // which is how an empty, non-null list can be returned.
                    if (returningValue == null) {
                        returningValue = new ArrayList<CMLotteryModel>();
                    }

                    // create lottery including its derived class object
                    CMLotteryModel l = null;

                    // Column 4 holds the type and picks the subclass before any other field is
                    // read. l.type is set again from the same column below and drives the second
                    // switch.
                    int lotteryType = cur.getInt(4);
                    switch (lotteryType) {
                        // Types 1 to 9 are handled, with 7 and 8 sharing one class. Any other
                        // value leaves l null.
                        case 1: // bonus
                            l = new CMBonusModel();
                            break;

                        case 2: // offline
                            l = new CMOfflineModel();
                            break;

                        case 3: // shop coupon
                            l = new CMShopCouponModel();
                            break;

                        case 4: // joke
                            l = new CMJokeModel();
                            break;

                        case 5: // oriented coupon
                            l = new CMOrientedCouponModel();
                            break;

                        case 6: // kaka privilege
                            l = new CMKakaPrivilegeModel();
                            break;

                        // Types 7 and 8 both become CMPersonalInfoModel, so both are read the same
                        // way below. The stored type still tells them apart.
                        case 7: // personal info
                        case 8:
                            l = new CMPersonalInfoModel();
                            break;

                        case 9: // collection points
                            l = new CMCollectionPointsModel();
                            break;
                    }

                    // A null here means an unrecognised type. The row is then skipped without
                    // being added.
                    if (l != null) {
                        l.id = cur.getLong(0);
                        l.globalId = cur.getString(1);
                        l.uid = cur.getLong(2);
                        l.bid = cur.getLong(3);
                        l.type = cur.getInt(4);

                        // Both dates are parsed in one try. If the start parses but the expiry
                        // does not, both end up null, so callers never see a start date without an
                        // expiry from this method.
                        try {
                            l.startDate = fmt.parse(cur.getString(5));
                            l.expiredDate = fmt.parse(cur.getString(6));
                        } catch (ParseException e) {
                            l.expiredDate = null;
                            l.startDate = null;
                        }

                        // Columns 7 to 9 hold the logo, banner and wap url that every type
                        // carries, in the same order addLottery writes them.
                        l.logoUri = cur.getString(7);
                        l.bannerUri = cur.getString(8);
                        l.wapUrl = cur.getString(9);

                        // Column positions per type: bonus 10; joke 11-12; privilege 13-14;
                        // offline 15-16; shop coupon 17-21; oriented coupon 22-30 and 35-36;
                        // personal info 31-34 and 37-45; collection points 46. If the query's
                        // select list changes order, these indexes must change with it.
                        switch (l.type) {
                            case 1:
                                ((CMBonusModel) l).amount = cur.getFloat(10);
                                break;

                            case 4:
                                ((CMJokeModel) l).jokeTitle = cur.getString(11);
                                ((CMJokeModel) l).jokeContent = cur.getString(12);
                                break;

                            case 6:
                                ((CMKakaPrivilegeModel) l).name = cur.getString(13);
                                ((CMKakaPrivilegeModel) l).desc = cur.getString(14);
                                break;

                            // The offline pair matches addLottery's type 2 branch, which writes
                            // the flag as 1 or 0.
                            case 2:
                                ((CMOfflineModel) l).encryptoToken = cur.getString(15);
                                // NOTE: "1" indicates that it is true, or else
                                // false
                                ((CMOfflineModel) l).addressHasBeenSubmitted = (cur.getInt(16) == 1) ? true
                                        : false;
                                break;

                            // Shop coupon discount and discountCondition are floats, the same type
                            // addLottery passes for them.
                            case 3:
                                ((CMShopCouponModel) l).sellerId = cur.getString(17);
                                ((CMShopCouponModel) l).sellerNick = cur.getString(18);
                                ((CMShopCouponModel) l).name = cur.getString(19);
                                ((CMShopCouponModel) l).discount = cur.getFloat(20);
                                ((CMShopCouponModel) l).discountCondition = cur.getFloat(21);
                                break;

                            // Oriented coupons read their prices twice: as floats in 24-26 and as
                            // display strings in 35-36, matching the two forms addLottery writes.
                            case 5:
                                ((CMOrientedCouponModel) l).myPreciousId = cur.getString(22);
                                ((CMOrientedCouponModel) l).name = cur.getString(23);
                                ((CMOrientedCouponModel) l).discountedPrice = cur.getFloat(24);
                                ((CMOrientedCouponModel) l).discountRate = cur.getFloat(25);
                                ((CMOrientedCouponModel) l).originalPrice = cur.getFloat(26);
                                ((CMOrientedCouponModel) l).status = cur.getString(27);
                                ((CMOrientedCouponModel) l).previewUri = cur.getString(28);
                                ((CMOrientedCouponModel) l).sellerId = cur.getString(29);
                                ((CMOrientedCouponModel) l).sellerNick = cur.getString(30);
                                ((CMOrientedCouponModel) l).discountedPriceStr = cur.getString(35);
                                ((CMOrientedCouponModel) l).originalPriceStr = cur.getString(36);
                                break;

                            // lat and lng are read with getDouble, and ownerId and catcherId with
                            // getLong. updatePersonalButterflyInfo can later rewrite the owner and
                            // catcher values.
                            case 7:
                            case 8:
                                ((CMPersonalInfoModel) l).content = cur.getString(31);
                                ((CMPersonalInfoModel) l).photoUrl = cur.getString(32);
                                ((CMPersonalInfoModel) l).userWeiboAccount = cur.getString(33);
                                ((CMPersonalInfoModel) l).distance = cur.getString(34);
                                ((CMPersonalInfoModel) l).lat = cur.getDouble(37);
                                ((CMPersonalInfoModel) l).lng = cur.getDouble(38);
                                ((CMPersonalInfoModel) l).ownerId = cur.getLong(39);
                                ((CMPersonalInfoModel) l).ownerAccount = cur.getString(40);
                                ((CMPersonalInfoModel) l).catcherId = cur.getLong(41);
                                ((CMPersonalInfoModel) l).catcherAccount = cur.getString(42);
                                ((CMPersonalInfoModel) l).storeName = cur.getString(43);
                                ((CMPersonalInfoModel) l).storeAddr = cur.getString(44);
                                ((CMPersonalInfoModel) l).storePhone = cur.getString(45);
                                break;

                            case 9:
                                ((CMCollectionPointsModel) l).collection_points_amount = cur.getInt(46);

                            default:
                                break;
                        }

                        // add lottery to list
                        returningValue.add(l);
                    }

                    // move to next
                    cur.moveToNext();
                }

            }

            cur.close();
            mDbCon.getReadableDatabase().setTransactionSuccessful();
        } catch (SQLException e) {
            // A failure drops rows already mapped, so callers get null rather than a partial list.
            returningValue = null;
        } finally {
            mDbCon.getReadableDatabase().endTransaction();
        }

        return returningValue;
    }

    /**
     * Returns null without a query.
     */
    @Deprecated
    public ArrayList<CMPOIModel> getPOIModelsByActivityId(long aid) {
        ArrayList<CMPOIModel> returningValue = null;

        return returningValue;
    }

    /**
     * Returns null without a query.
     */
    @Deprecated
    public CMLotteryModel getLotteryModel(int lid) {
        CMLotteryModel returningValue = null;

        return returningValue;
    }

    /**
     * Returns null without a query.
     */
    @Deprecated
    public CMButterflyModel getButterflyModel(int bid) {
        CMButterflyModel returningValue = null;

        return returningValue;
    }

    /**
     * Returns null without a query. GetPersonalButterflyActivityByAid is the lookup by aid that
     * reads the database.
     */
    @Deprecated
    public CMActivityModel getActivityModel(long aid) {
        CMActivityModel returningValue = null;

        return returningValue;
    }

    /**
     * Returns null without a query.
     */
    @Deprecated
    public CMPOIModel getPOIModel(int pid) {
        CMPOIModel returningValue = null;

        return returningValue;
    }

    /**
     * Returns null without a query.
     */
    @Deprecated
    public CMAccountModel getAccountModel(String account) {
        CMAccountModel returningValue = null;

        return returningValue;
    }

    /**
     * Reads the stored catch count for a butterfly id. With no row or an SQLException it returns
     * 0, which makes addButterfly's first write for a new id come out as 1.
     */
    private int getCatchedCounter(long bid) {
        int returningValue = 0;

        String qryStr = String.format(
                mCtx.getString(R.string.str_catchme_bizlogic_GetCatchedCounter_cmd), bid);
        TaoLog.Logd("cm_db", "qry str: " + qryStr);

        mDbCon.getReadableDatabase().beginTransaction();
        try {
            Cursor cur = mDbCon.getReadableDatabase().rawQuery(qryStr, null);

            if (cur != null) {
                // moveToLast puts the cursor on the final row. On an empty cursor isAfterLast is
                // true, so the body is skipped and 0 is returned. The break means only that last
                // row is read.
                cur.moveToLast();
                while (!cur.isAfterLast()) {
                    returningValue = cur.getInt(0);
                    break;
                }

                cur.close();
            }

            mDbCon.getReadableDatabase().setTransactionSuccessful();
        } catch (SQLException e) {
            TaoLog.Logd("cm_db", "err: " + e.toString());
            // Errors and a missing row both give 0, so callers cannot tell them apart.
            returningValue = 0;
        } finally {
            mDbCon.getReadableDatabase().endTransaction();
        }

        return returningValue;
    }

    /**
     * Returns -1 without touching the database.
     */
    @Deprecated
    public int addAccount(CMAccountModel acc) {
        int returningValue = -1;
        return returningValue;
    }

    /**
     * Returns -1 without touching the database.
     */
    @Deprecated
    public int addAccount(String acc, String nick) {
        int returningValue = -1;
        return returningValue;
    }

    // creates a new record in cm2account if none exists for the uid,
    // otherwise returns the existing uid
    public long addAccount(long uid, String acc, String nick) {
        // One transaction on the writable database covers both the existence check and the insert.
        // It ends either on the early-return path inside the first finally or in the second
        // finally.
        mDbCon.getWritableDatabase().beginTransaction();
        long existingUid = -1L;

        // This check query is built inline, not from a resource. The uid is formatted as decimal
        // text, and -1 stands for "not found" below.
        String checkQuery = String.format("select uid from cm2account where uid=%1$s",
                String.valueOf(uid));
        try {
            Cursor cur = mDbCon.getWritableDatabase().rawQuery(checkQuery, null);

            if (cur != null) {
                cur.moveToFirst();
                // Only the first matching uid is read before the break.
                while (!cur.isAfterLast()) {
                    // find the acc
                    existingUid = cur.getLong(0);
                    break;
                }

                cur.close();
            }
        } catch (SQLException e) {
            existingUid = -1L;
        } finally {
            // The decision is made in finally, so an SQLException during the check counts as not
            // found and leads on to the insert. A found uid marks the transaction successful, ends
            // it and returns, which skips the insert entirely.
            if (existingUid >= 0) {
                TaoLog.Logd("cm_db", "account: " + acc + " already exists");

                mDbCon.getWritableDatabase().setTransactionSuccessful();
                mDbCon.getWritableDatabase().endTransaction();
                return existingUid;
            } else {
                TaoLog.Logd("cm_db",
                        "new account, will insert new data into sqlite");
            }
        }

        // Inserts uid, account and nick, with quotes doubled in the two strings. The uid passed in
        // is returned even when execSQL throws, because the catch only logs. In that case the
        // transaction ends without being marked successful, so nothing is committed.
        try {
            String qryStr = String.format(
                    mCtx.getString(R.string.str_catchme_bizlogic_AddAccount_cmd), uid,
                    escapeSqlValue(acc), escapeSqlValue(nick));
            TaoLog.Logd("cm_db", "add account sql cmd: " + qryStr);

            mDbCon.getWritableDatabase().execSQL(qryStr);

            mDbCon.getWritableDatabase().setTransactionSuccessful();
        } catch (SQLException e) {
            TaoLog.Logd("cm_db", "add new acc err: " + e.toString());
        } finally {
            mDbCon.getWritableDatabase().endTransaction();

            TaoLog.Logd("cm_db",
                    "new acc: " + acc + " added with uid: " + String.valueOf(uid)
                            + " in thread id: " + String.valueOf(Thread.currentThread().getId()));
        }

        return uid;
    }

    /**
     * Returns true without touching the database.
     */
    @Deprecated
    public boolean addNewMapping(int lid, int uid, int bid, long aid) {
        boolean returningValue = true;
        return returningValue;
    }

    /**
     * Writes one non-personal lottery row by appending a per-type SQL fragment to the shared base
     * template and filling both in one String.format call. The current millisecond time is the
     * first value written and also the return value. The result is 0 when the type has no branch
     * here (types 7 and 8 go through addPersonalLottery) or when execSQL throws.
     */
    public long addLottery(CMLotteryModel l) {
        long currentTs = System.currentTimeMillis();
        StringBuilder cmdStrBase = new StringBuilder(
                mCtx.getString(R.string.str_catchme_bizlogic_AddLottery_Base_cmd));
        TaoLog.Logd("cm_db", "add lottery cmd base: " + cmdStrBase.toString());

        String cmdStr = null;

        // Each branch passes the ten shared values in the same order: time, globalId, uid, bid,
        // type, start, expiry, logo, banner, wap url. It then passes its own fields in the order
        // the appended fragment consumes them.
        switch (l.type) {
            case 1:
                cmdStrBase.append(mCtx
                        .getString(R.string.str_catchme_bizlogic_AddLottery_Bonus_cmd));
                // startDate and expiredDate must be non-null, because fmt.format is called on them
                // directly. Only this branch replaces a null globalId, logoUri, bannerUri or
                // wapUrl with empty text before formatting.
                cmdStr = String.format(cmdStrBase.toString(), currentTs, escapeSqlValue(l.globalId == null ? ""
                                : l.globalId), l.uid, l.bid, l.type, fmt.format(l.startDate),
                        fmt.format(l.expiredDate), escapeSqlValue(l.logoUri == null ? "" : l.logoUri),
                        escapeSqlValue(l.bannerUri == null ? "" : l.bannerUri),
                        escapeSqlValue(l.wapUrl == null ? "" : l.wapUrl),
                        ((CMBonusModel) l).amount);
                break;

            // Joke title and content follow the shared values, with quotes doubled, and are read
            // back from columns 11 and 12.
            case 4:
                cmdStrBase.append(mCtx.getString(R.string.str_catchme_bizlogic_AddLottery_Joke_cmd));
                cmdStr = String.format(cmdStrBase.toString(), currentTs, escapeSqlValue(l.globalId), l.uid, l.bid,
                        l.type, fmt.format(l.startDate), fmt.format(l.expiredDate), escapeSqlValue(l.logoUri),
                        escapeSqlValue(l.bannerUri), escapeSqlValue(l.wapUrl),
                        escapeSqlValue(((CMJokeModel) l).jokeTitle),
                        escapeSqlValue(((CMJokeModel) l).jokeContent));
                break;

            // Privilege name and description follow the shared values and are read back from
            // columns 13 and 14.
            case 6:
                cmdStrBase.append(mCtx
                        .getString(R.string.str_catchme_bizlogic_AddLottery_KakaPrivilege_cmd));
                cmdStr = String.format(cmdStrBase.toString(), currentTs, escapeSqlValue(l.globalId), l.uid, l.bid,
                        l.type, fmt.format(l.startDate), fmt.format(l.expiredDate), escapeSqlValue(l.logoUri),
                        escapeSqlValue(l.bannerUri), escapeSqlValue(l.wapUrl),
                        escapeSqlValue(((CMKakaPrivilegeModel) l).name),
                        escapeSqlValue(((CMKakaPrivilegeModel) l).desc));
                break;

            case 2:
                cmdStrBase
                        .append(mCtx.getString(R.string.str_catchme_bizlogic_AddLottery_Offline_cmd));
                // The boolean is written as 1 or 0. getLotteryModels treats only 1 as true when it
                // reads column 16 back.
                cmdStr = String
                        .format(cmdStrBase.toString(), currentTs, escapeSqlValue(l.globalId), l.uid, l.bid, l.type,
                                fmt.format(l.startDate), fmt.format(l.expiredDate), escapeSqlValue(l.logoUri),
                                escapeSqlValue(l.bannerUri), escapeSqlValue(l.wapUrl),
                                escapeSqlValue(((CMOfflineModel) l).encryptoToken),
                                (((CMOfflineModel) l).addressHasBeenSubmitted ? 1 : 0));
                break;

            // Seller id, nick and name go in as escaped text, then discount and discountCondition
            // as floats.
            case 3:
                cmdStrBase.append(mCtx.getString(R.string.str_catchme_bizlogic_AddLottery_Shop_cmd));
                cmdStr = String.format(cmdStrBase.toString(), currentTs, escapeSqlValue(l.globalId), l.uid, l.bid,
                        l.type, fmt.format(l.startDate), fmt.format(l.expiredDate), escapeSqlValue(l.logoUri),
                        escapeSqlValue(l.bannerUri), escapeSqlValue(l.wapUrl),
                        escapeSqlValue(((CMShopCouponModel) l).sellerId),
                        escapeSqlValue(((CMShopCouponModel) l).sellerNick),
                        escapeSqlValue(((CMShopCouponModel) l).name),
                        ((CMShopCouponModel) l).discount, ((CMShopCouponModel) l).discountCondition);
                break;

            // Logs the display price before writing it. Oriented coupons store each price both as
            // a float and as a string.
            case 5:
                TaoLog.Logd("cm_pp", "discountStr: "
                        + ((CMOrientedCouponModel) l).discountedPriceStr);

                cmdStrBase.append(mCtx
                        .getString(R.string.str_catchme_bizlogic_AddLottery_Oriented_cmd));
                cmdStr = String.format(cmdStrBase.toString(), currentTs, escapeSqlValue(l.globalId), l.uid, l.bid,
                        l.type, fmt.format(l.startDate), fmt.format(l.expiredDate), escapeSqlValue(l.logoUri),
                        escapeSqlValue(l.bannerUri), escapeSqlValue(l.wapUrl),
                        escapeSqlValue(((CMOrientedCouponModel) l).myPreciousId),
                        escapeSqlValue(((CMOrientedCouponModel) l).name),
                        ((CMOrientedCouponModel) l).discountedPrice,
                        ((CMOrientedCouponModel) l).discountRate,
                        ((CMOrientedCouponModel) l).originalPrice,
                        escapeSqlValue(((CMOrientedCouponModel) l).status),
                        escapeSqlValue(((CMOrientedCouponModel) l).previewUri),
                        escapeSqlValue(((CMOrientedCouponModel) l).sellerId),
                        escapeSqlValue(((CMOrientedCouponModel) l).sellerNick),
                        escapeSqlValue(((CMOrientedCouponModel) l).discountedPriceStr),
                        escapeSqlValue(((CMOrientedCouponModel) l).originalPriceStr));
                break;

            // Collection points add a single amount after the shared values, read back as an int
            // from column 46.
            case 9:
                cmdStrBase.append(mCtx.getString(R.string.str_catchme_bizlogic_AddLottery_CollectionPoints_cmd));
                cmdStr = String.format(cmdStrBase.toString(), currentTs, escapeSqlValue(l.globalId), l.uid, l.bid,
                        l.type, fmt.format(l.startDate), fmt.format(l.expiredDate), escapeSqlValue(l.logoUri),
                        escapeSqlValue(l.bannerUri), escapeSqlValue(l.wapUrl),
                        ((CMCollectionPointsModel) l).collection_points_amount);
                break;

            // Types 7, 8 and any unknown value leave cmdStr null. That skips the database below
            // and returns 0.
            default:
                break;
        }

        TaoLog.Logd("cm_db", "add lottery sql cmd: " + cmdStr);

        // The transaction opens only when there is a statement to run, so the no-branch path never
        // touches the database.
        if (cmdStr != null) {
            mDbCon.getWritableDatabase().beginTransaction();
            try {
                mDbCon.getWritableDatabase().execSQL(cmdStr);

                mDbCon.getWritableDatabase().setTransactionSuccessful();
            } catch (SQLException e) {
                TaoLog.Logd("cm_db", "add lottery err: " + e.toString());
                // The timestamp is replaced by 0 so the caller can tell a rolled-back insert from
                // one that was written.
                currentTs = 0;
            } finally {
                mDbCon.getWritableDatabase().endTransaction();
            }
        } else {
            currentTs = 0;
        }

        return currentTs;
    }

    /**
     * Records a catch: stamps lastCatchedDate with the current time, sets catchedCounter to the
     * stored count plus one, then inserts the butterfly row. Returns true only when execSQL did
     * not throw. The model passed in is changed even when the insert fails.
     */
    public boolean addButterfly(CMButterflyModel b) {
        boolean returningValue = false;

        b.lastCatchedDate = new Date();
        // getCatchedCounter runs and ends its own read transaction before the write transaction
        // below begins. A stored count of 2 gives 3, and no stored row gives 0 + 1 = 1.
        b.catchedCounter = getCatchedCounter(b.id) + 1;

        // startDate, expiredDate and lastCatchedDate go through fmt.format directly, so the caller
        // must set the first two. The string fields are escaped one by one.
        String cmdStr = String.format(
                mCtx.getString(R.string.str_catchme_bizlogic_AddButterfly_cmd), b.id, b.aid,
                escapeSqlValue(b.name), escapeSqlValue(b.uri1), escapeSqlValue(b.uri2),
                escapeSqlValue(b.uri3), b.type, escapeSqlValue(b.couponId), escapeSqlValue(b.sellerId),
                escapeSqlValue(b.luckyDrawId), escapeSqlValue(b.kakaPrivilegeId),
                fmt.format(b.startDate), fmt.format(b.expiredDate), b.slotIdx,
                fmt.format(b.lastCatchedDate), b.catchedCounter, b.throwable);
        TaoLog.Logd("cm_db", "add butterfly cmd: " + cmdStr);

        // The write transaction covers only this single insert. The counter read above is not part
        // of it.
        mDbCon.getWritableDatabase().beginTransaction();
        try {
            mDbCon.getWritableDatabase().execSQL(cmdStr);

            mDbCon.getWritableDatabase().setTransactionSuccessful();

            // true is set only after setTransactionSuccessful, so it means the statement ran and
            // will be committed when endTransaction runs.
            returningValue = true;
        } catch (SQLException e) {
            TaoLog.Logd("cm_db", "add butterfly err: " + e.toString());
            returningValue = false;
        } finally {
            mDbCon.getWritableDatabase().endTransaction();
        }

        return returningValue;
    }

    /**
     * Inserts an activity row. A null model returns false without touching the database. Null
     * dates become empty text here instead of throwing, which the butterfly and lottery writers do
     * not allow.
     */
    public boolean addActivity(CMActivityModel a) {
        boolean returningValue = false;

        if (a == null) {
            return returningValue;
        }

        // butterflyListString goes through getEscapeString, which turns null into empty text. name
        // and detailWapUrl go through escapeSqlValue, which leaves null as it is.
        String cmdStr = String.format(
                mCtx.getString(R.string.str_catchme_bizlogic_AddActivity_cmd), a.id, escapeSqlValue(a.name),
                escapeSqlValue(a.detailWapUrl), a.startDate == null ? "" : fmt.format(a.startDate),
                a.expiredDate == null ? "" : fmt.format(a.expiredDate), a.butterflyQuantity,
                getEscapeString(a.butterflyListString));

        TaoLog.Logd("cm_db", "add activity cmd: " + cmdStr);
        mDbCon.getWritableDatabase().beginTransaction();

        try {
            mDbCon.getWritableDatabase().execSQL(cmdStr);

            mDbCon.getWritableDatabase().setTransactionSuccessful();

            returningValue = true;
        } catch (SQLException e) {
            TaoLog.Logd("cm_db", "add activity err: " + e.toString());
            returningValue = false;
        } finally {
            mDbCon.getWritableDatabase().endTransaction();
        }
        return returningValue;
    }

    /**
     * Personal counterpart of addLottery for types 7 and 8 only. The same timestamp is the first
     * value and the return value, and 0 means another type, a formatting failure or an
     * SQLException.
     */
    public long addPersonalLottery(CMLotteryModel lo) {
        long currentTs = System.currentTimeMillis();
        StringBuilder cmdStrBase = new StringBuilder(
                mCtx.getString(R.string.str_catchme_bizlogic_AddLottery_Base_cmd));
        TaoLog.Logd("cm_db", "add personal lottery cmd base: "
                + cmdStrBase.toString());

        CMLotteryModel l = lo;

        String cmdStr = null;

        switch (l.type) {
            case 7:
            case 8:

                // content goes through getEscapeString, so null content becomes empty text. The
                // other strings use escapeSqlValue.
                String escapedContent = getEscapeString(((CMPersonalInfoModel) l).content);
                TaoLog.Logd("cm_pp", "escaped content: " + escapedContent);

                cmdStrBase.append(mCtx
                        .getString(R.string.str_catchme_bizlogic_AddLottery_Personal_cmd));

                // An IllegalFormatException, raised when the template's placeholders don't fit
                // these arguments, is printed and leaves cmdStr null. Nothing is then written and
                // 0 is returned.
                try {
                    cmdStr = String
                            .format(cmdStrBase.toString(), currentTs, escapeSqlValue(l.globalId), l.uid, l.bid,
                                    l.type, fmt.format(l.startDate),
                                    fmt.format(l.expiredDate), escapeSqlValue(l.logoUri),
                                    escapeSqlValue(l.bannerUri), escapeSqlValue(l.wapUrl),
                                    escapedContent, escapeSqlValue(((CMPersonalInfoModel) l).photoUrl),
                                    escapeSqlValue(((CMPersonalInfoModel) l).userWeiboAccount),
                                    escapeSqlValue(((CMPersonalInfoModel) l).distance),
                                    ((CMPersonalInfoModel) l).lat, ((CMPersonalInfoModel) l).lng,
                                    ((CMPersonalInfoModel) l).catcherId,
                                    escapeSqlValue(((CMPersonalInfoModel) l).catcherAccount),
                                    ((CMPersonalInfoModel) l).ownerId,
                                    escapeSqlValue(((CMPersonalInfoModel) l).ownerAccount),
                                    escapeSqlValue(((CMPersonalInfoModel) l).storeName),
                                    escapeSqlValue(((CMPersonalInfoModel) l).storeAddr),
                                    escapeSqlValue(((CMPersonalInfoModel) l).storePhone));
                } catch (IllegalFormatException e) {
                    e.printStackTrace();
                }
                break;

            default:
                // only personal lottery types are stored here
                return 0;
        }

        TaoLog.Logd("cm_db", "add personal lottery sql cmd: " + cmdStr);

        // Same write step as addLottery: one transaction around a single execSQL, with 0 returned
        // on failure.
        if (cmdStr != null) {
            mDbCon.getWritableDatabase().beginTransaction();
            try {
                mDbCon.getWritableDatabase().execSQL(cmdStr);

                mDbCon.getWritableDatabase().setTransactionSuccessful();
            } catch (SQLException e) {
                TaoLog.Logd("cm_db", "add lottery err: " + e.toString());
                currentTs = 0;
            } finally {
                mDbCon.getWritableDatabase().endTransaction();
            }
        } else {
            currentTs = 0;
        }

        return currentTs;
    }

    /**
     * Inserts a personal butterfly. Returns false without a query when the model is null or its
     * type is neither 7 nor 8.
     */
    public boolean addPersonalButterfly(CMButterflyModel b) {
        boolean returningValue = false;

        // The type check happens before any field is read, so other types never reach
        // b.lotteryModel below.
        if (b == null || (b.type != 7
                && b.type != 8)) {
            return returningValue;
        }

        // Unlike addButterfly, no stored count is read: a personal butterfly is always written
        // with catchedCounter 1 and the current time as its catch date.
        b.lastCatchedDate = new Date();
        b.catchedCounter = 1;

        // b.lotteryModel must be set, because its id is the third value, after the butterfly and
        // activity ids. Dates go through fmt.format directly, so startDate and expiredDate must be
        // non-null.
        String cmdStr = String
                .format(mCtx.getString(R.string.str_catchme_bizlogic_AddPersonalButterfly_cmd),
                        b.id, b.aid, b.lotteryModel.id, escapeSqlValue(b.name), escapeSqlValue(b.uri1),
                        escapeSqlValue(b.uri2), escapeSqlValue(b.uri3), b.type,
                        escapeSqlValue(b.couponId), escapeSqlValue(b.sellerId),
                        escapeSqlValue(b.luckyDrawId), escapeSqlValue(b.kakaPrivilegeId),
                        fmt.format(b.startDate),
                        fmt.format(b.expiredDate), b.slotIdx, fmt.format(b.lastCatchedDate),
                        b.catchedCounter, b.throwable);
        TaoLog.Logd("cm_db", "add butterfly cmd: " + cmdStr);

        mDbCon.getWritableDatabase().beginTransaction();
        try {
            mDbCon.getWritableDatabase().execSQL(cmdStr);

            mDbCon.getWritableDatabase().setTransactionSuccessful();

            returningValue = true;
        } catch (SQLException e) {
            TaoLog.Logd("cm_db", "add butterfly err: " + e.toString());
            returningValue = false;
        } finally {
            mDbCon.getWritableDatabase().endTransaction();
        }

        return returningValue;
    }

    /**
     * Uses the same AddActivity template and the same arguments as addActivity, so the two methods
     * write identical statements for the same model.
     */
    public boolean addPersonalButterflyActivity(CMActivityModel a) {
        boolean returningValue = false;

        if (a == null) {
            return returningValue;
        }

        // Null dates become empty text, and a null list string becomes empty text through
        // getEscapeString.
        String cmdStr = String.format(
                mCtx.getString(R.string.str_catchme_bizlogic_AddActivity_cmd), a.id, escapeSqlValue(a.name),
                escapeSqlValue(a.detailWapUrl),
                a.startDate == null ? "" : fmt.format(a.startDate),
                a.expiredDate == null ? "" : fmt.format(a.expiredDate), a.butterflyQuantity,
                getEscapeString(a.butterflyListString));

        TaoLog.Logd("cm_db", "add activity cmd: " + cmdStr);
        mDbCon.getWritableDatabase().beginTransaction();

        try {
            mDbCon.getWritableDatabase().execSQL(cmdStr);

            mDbCon.getWritableDatabase().setTransactionSuccessful();

            returningValue = true;
        } catch (SQLException e) {
            TaoLog.Logd("cm_db", "add activity err: " + e.toString());
            returningValue = false;
        } finally {
            mDbCon.getWritableDatabase().endTransaction();
        }
        return returningValue;
    }

    /**
     * Always returns false without a query.
     */
    public boolean checkButterflyRecordByBid(long bid) {
        boolean returningValue = false;

        return returningValue;
    }

    /**
     * Increments a user's personal butterfly count by reading it, then writing count + 1 in a
     * separate transaction, so a stored 4 becomes 5. A read result of -1 (no row or an
     * SQLException) returns false and writes nothing.
     */
    public boolean updatePersonalButterflyCountForAccount(long uid) {
        boolean returnValue = false;

        int count = getPersonalButterflyCountByUid(uid);
        if (count < 0) {
            return returnValue;
        }

        // The increment happens in memory. The value written is the one read plus one, not an
        // update relative to the column.
        count++;

        // count comes before uid in the arguments, and the same template is used by
        // UpdateAccountPersonalButterflyCount.
        String updateStr = String
                .format(mCtx.getString(R.string.str_catchme_bizlogic_UpdateAccountPersonalButterflyCount), count, uid);
        TaoLog.Logd("cm_db", "update string: " + updateStr);

        mDbCon.getWritableDatabase().beginTransaction();
        try {
            mDbCon.getWritableDatabase().execSQL(updateStr);

            mDbCon.getWritableDatabase().setTransactionSuccessful();

            returnValue = true;
        } catch (SQLException e) {
            TaoLog.Logd("cm_db", "err: " + e.toString());
            returnValue = false;
        } finally {
            mDbCon.getWritableDatabase().endTransaction();
        }

        return returnValue;
    }

    /**
     * Returns column 0 of the last row the query yields. Returns -1 when there is no row or an
     * SQLException is thrown, and that -1 is what makes the increment above give up.
     */
    public int getPersonalButterflyCountByUid(long uid) {
        int returnValue = -1;

        mDbCon.getReadableDatabase().beginTransaction();

        try {
            String qryStr = String
                    .format(mCtx.getString(R.string.str_catchme_bizlogic_GetAccountPersonalButterflyCountByUid), uid);

            TaoLog.Logd("cm_db", "query string: " + qryStr);
            Cursor cur = mDbCon.getReadableDatabase().rawQuery(qryStr, null);

            if (cur != null) {
                cur.moveToFirst();
                // Every row is visited and overwrites the value, so with two rows the second row's
                // count is returned.
                while (!cur.isAfterLast()) {
                    returnValue = cur.getInt(0);

                    // move to next
                    cur.moveToNext();
                }

                cur.close();
            }

            mDbCon.getReadableDatabase().setTransactionSuccessful();
        } catch (SQLException e) {
            TaoLog.Logd("cm_db", "err: " + e.toString());
            returnValue = -1;
        } finally {
            mDbCon.getReadableDatabase().endTransaction();
        }

        return returnValue;
    }

    /**
     * Returns false without a query. The overload taking a lottery id does the update.
     */
    @Deprecated
    public boolean updateOfflineSubmitStatus(CMOfflineModel offlineModel) {
        boolean returningValue = false;

        return returningValue;
    }

    /**
     * Runs the offline-submit update for one lottery id, passing the id as decimal text. true only
     * means execSQL did not throw, not that a row matched.
     */
    public boolean updateOfflineSubmitStatus(long lid) {
        boolean returningValue = false;

        String cmdStr = String
                .format(mCtx.getString(R.string.str_catchme_bizlogic_UpdateOfflineSubmitStatus_cmd),
                        String.valueOf(lid));
        TaoLog.Logd("cm_db", "update offline submit status cmd: " + cmdStr);

        mDbCon.getWritableDatabase().beginTransaction();
        try {
            mDbCon.getWritableDatabase().execSQL(cmdStr);

            mDbCon.getWritableDatabase().setTransactionSuccessful();

            returningValue = true;
        } catch (SQLException e) {
            TaoLog.Logd("cm_db",
                    "update offline submit status err: " + e.toString());
            returningValue = false;
        } finally {
            mDbCon.getWritableDatabase().endTransaction();
        }
        return returningValue;
    }

    /**
     * Inserts one catch action under the given uid. A null action returns false without a query.
     */
    public boolean addPersonalButterflyCatchAction(CMCatchActionModel action, long uid) {
        boolean returningValue = false;

        if (action == null) {
            return returningValue;
        }

        // A null actionDate is written as empty text. The other strings have quotes doubled, and
        // the uid goes in first.
        String cmdStr = String.format(mCtx.getResources().getString(R.string.str_catchme_bizlogic_AddCatchAction_cmd),
                uid, escapeSqlValue(action.actionAccount), escapeSqlValue(action.actionBehavior),
                action.actionDate == null ? "" : fmt.format(action.actionDate), escapeSqlValue(action.distance),
                escapeSqlValue(action.butterflyId), escapeSqlValue(action.butterflyTitle),
                escapeSqlValue(action.butterflyImageUrl));
        TaoLog.Logd("cm_db", "add catch action cmd: " + cmdStr);
        mDbCon.getWritableDatabase().beginTransaction();

        try {
            mDbCon.getWritableDatabase().execSQL(cmdStr);

            mDbCon.getWritableDatabase().setTransactionSuccessful();

            returningValue = true;
        } catch (SQLException e) {
            TaoLog.Logd("cm_db", "add catch action err: " + e.toString());
            returningValue = false;
        } finally {
            mDbCon.getWritableDatabase().endTransaction();
        }
        return returningValue;
    }

    /**
     * Inserts one message row. A null action returns false. The values follow the same order in
     * which getLocalPersonalButterflyCatchActionList reads columns 1 to 11.
     */
    public boolean insertPersonalButterflyCatchAction(CMMsgCatchActionModel action) {
        boolean returningValue = false;

        if (action == null) {
            return returningValue;
        }

        // The ids bid, uid_bc, uid_login and uid_msgfrom are passed as numbers without escaping. A
        // null msgTime becomes empty text.
        String cmdStr = String.format(mCtx.getResources().getString(R.string.str_catchme_msg_bizlogic_AddMessage_cmd),
                escapeSqlValue(action.msgType), action.bid, action.uid_bc, action.uid_login, action.uid_msgfrom,
                escapeSqlValue(action.username_login), escapeSqlValue(action.username_msgfrom),
                escapeSqlValue(action.butterflyImageUrl), escapeSqlValue(action.distance),
                action.msgTime == null ? "" : fmt.format(action.msgTime), escapeSqlValue(action.msgContent));
        TaoLog.Logd("cm_db", "add catch action cmd: " + cmdStr);
        mDbCon.getWritableDatabase().beginTransaction();

        try {
            mDbCon.getWritableDatabase().execSQL(cmdStr);

            mDbCon.getWritableDatabase().setTransactionSuccessful();

            returningValue = true;
        } catch (SQLException e) {
            TaoLog.Logd("cm_db", "add catch action err: " + e.toString());
            returningValue = false;
        } finally {
            mDbCon.getWritableDatabase().endTransaction();
        }
        return returningValue;
    }

    /**
     * Reads every stored message by fixed column positions 0 to 11. Returns null when there are
     * none or on SQLException, never an empty list.
     */
    public ArrayList<CMMsgCatchActionModel> getLocalPersonalButterflyCatchActionList() {
        ArrayList<CMMsgCatchActionModel> returningValue = null;

        mDbCon.getReadableDatabase().beginTransaction();

        try {
            // String.format with no arguments passes the template through the formatter, so the
            // template must hold no placeholders. A %% in it would come out as a single %.
            String qryStr = String.format(
                    mCtx.getString(R.string.str_catchme_msg_bizlogic_GetMessage_cmd));
            TaoLog.Logd("cm_db", "query string: " + qryStr);
            Cursor cur = mDbCon.getReadableDatabase().rawQuery(qryStr, null);

            if (cur != null) {
                cur.moveToFirst();
                while (!cur.isAfterLast()) {
                    if (returningValue == null) {
                        returningValue = new ArrayList<CMMsgCatchActionModel>();
                    }

                    CMMsgCatchActionModel a = new CMMsgCatchActionModel();
                    // Column 0 is the row id. The remaining positions must stay aligned with the
                    // message query's select list.
                    a.id = cur.getLong(0);
                    a.msgType = cur.getString(1);
                    a.bid = cur.getLong(2);
                    a.uid_bc = cur.getLong(3);
                    a.uid_login = cur.getLong(4);
                    a.uid_msgfrom = cur.getLong(5);
                    a.username_login = cur.getString(6);
                    a.username_msgfrom = cur.getString(7);
                    a.butterflyImageUrl = cur.getString(8);
                    a.distance = cur.getString(9);

                    // A time that fails to parse leaves msgTime null but keeps the rest of the
                    // message.
                    try {
                        a.msgTime = fmt.parse(cur.getString(10));
                    } catch (ParseException e) {
                        a.msgTime = null;
                    }

                    a.msgContent = cur.getString(11);

                    // add the message model to the list
                    returningValue.add(a);

                    // move to next
                    cur.moveToNext();
                }

                cur.close();
            }

            mDbCon.getReadableDatabase().setTransactionSuccessful();
        } catch (SQLException e) {
            TaoLog.Logd("cm_db", "err: " + e.toString());

            returningValue = null;
        } finally {
            mDbCon.getReadableDatabase().endTransaction();
        }

        return returningValue;
    }

    /**
     * Deletes the stored catch actions for a user. true means execSQL did not throw, not that any
     * row was removed.
     */
    public boolean deleteLocalPersonalButterflyCatchActions(long uid) {
        boolean returnValue = false;

        String deleteString = String
                .format(mCtx.getString(R.string.str_catchme_bizlogic_DeleteCatchAction_cmd), uid);
        TaoLog.Logd("cm_db", "delete string: " + deleteString);

        mDbCon.getWritableDatabase().beginTransaction();
        try {
            mDbCon.getWritableDatabase().execSQL(deleteString);

            mDbCon.getWritableDatabase().setTransactionSuccessful();

            returnValue = true;
        } catch (SQLException e) {
            TaoLog.Logd("cm_db", "err: " + e.toString());
            returnValue = false;
        } finally {
            mDbCon.getWritableDatabase().endTransaction();
        }
        return returnValue;
    }

    /**
     * Deletes one lottery row by id. Errors are only logged, and the void return gives the caller
     * no failure signal.
     */
    public void deleteLotteryByLid(long lid) {
        String deleteString = String.format(
                mCtx.getString(R.string.str_catchme_bizlogic_DeleteLotteryById_cmd), lid);
        TaoLog.Logd("cm_db", "delete string: " + deleteString);

        mDbCon.getWritableDatabase().beginTransaction();
        try {
            mDbCon.getWritableDatabase().execSQL(deleteString);

            mDbCon.getWritableDatabase().setTransactionSuccessful();
        } catch (SQLException e) {
            TaoLog.Logd("cm_db", "err: " + e.toString());
        } finally {
            mDbCon.getWritableDatabase().endTransaction();
        }
    }

    /**
     * Deletes a butterfly row by id. Like the other delete methods, a failure is logged and the
     * transaction rolls back silently.
     */
    public void deleteButterflyByBid(long bid) {
        String deleteString = String.format(
                mCtx.getString(R.string.str_catchme_bizlogic_DeleteButterflyByBid_cmd), bid);
        TaoLog.Logd("cm_db", "delete string: " + deleteString);

        mDbCon.getWritableDatabase().beginTransaction();
        try {
            mDbCon.getWritableDatabase().execSQL(deleteString);

            mDbCon.getWritableDatabase().setTransactionSuccessful();
        } catch (SQLException e) {
            TaoLog.Logd("cm_db", "err: " + e.toString());
        } finally {
            mDbCon.getWritableDatabase().endTransaction();
        }
    }

    /**
     * Deletes an activity by id. Rows in other tables that refer to it are not touched here.
     */
    public void deleteActivityByAid(long aid) {
        TaoLog.Logd("cm_db", "DeleteActivityByAid");
        String deleteStr = String
                .format(mCtx.getResources().getString(R.string.str_catchme_bizlogic_DeleteActivityByAid_cmd),
                        aid);
        TaoLog.Logd("cm_db", "delete string: " + deleteStr);
        mDbCon.getWritableDatabase().beginTransaction();
        try {
            mDbCon.getWritableDatabase().execSQL(deleteStr);

            mDbCon.getWritableDatabase().setTransactionSuccessful();
        } catch (SQLException e) {
            TaoLog.Logd("cm_db", "err: " + e.toString());
        } finally {
            mDbCon.getWritableDatabase().endTransaction();
        }
    }

    /**
     * Sets the activity's butterfly quantity to newQuantity outright. The new value is passed
     * before aid.
     */
    public void UpdateActivityButterflyQuantity(long aid, int newQuantity) {
        TaoLog.Logd("cm_db", "UpdateActivityButterflyQuantity");

        String updateStr = String
                .format(mCtx.getString(R.string.str_catchme_bizlogic_UpdateActivityButterflyCount), newQuantity,
                        aid);
        TaoLog.Logd("cm_db", "update string: " + updateStr);
        mDbCon.getWritableDatabase().beginTransaction();
        try {
            mDbCon.getWritableDatabase().execSQL(updateStr);

            mDbCon.getWritableDatabase().setTransactionSuccessful();
        } catch (SQLException e) {
            TaoLog.Logd("cm_db", "err: " + e.toString());
        } finally {
            mDbCon.getWritableDatabase().endTransaction();
        }
    }

    /**
     * Writes newCount directly with the same template that updatePersonalButterflyCountForAccount
     * uses after its increment, but without reading the stored count first.
     */
    public void UpdateAccountPersonalButterflyCount(long uid, int newCount) {
        String updateStr = String.format(mCtx.getString(R.string.str_catchme_bizlogic_UpdateAccountPersonalButterflyCount), newCount, uid);
        TaoLog.Logd("cm_db", "update string: " + updateStr);
        mDbCon.getWritableDatabase().beginTransaction();
        try {
            mDbCon.getWritableDatabase().execSQL(updateStr);

            mDbCon.getWritableDatabase().setTransactionSuccessful();
        } catch (SQLException e) {
            TaoLog.Logd("cm_db", "err: " + e.toString());
        } finally {
            mDbCon.getWritableDatabase().endTransaction();
        }

        // Logged after the transaction has ended, whether or not it committed.
        TaoLog.Logd("cm_db", "update string 2: " + updateStr);
    }

    /**
     * Stores the request time exactly as the caller's text, with quotes doubled. No date parsing
     * happens, so GetAccountLastPersonalButterflyActionRequestTime returns the same text in the
     * caller's format.
     */
    public void UpdateAccountLastPersonalButterflyActionRequestTime(long uid, String newRequestTime) {
        String updateStr = String
                .format(mCtx.getResources()
                        .getString(R.string.str_catchme_bizlogic_UpdateAccountLastPersonalButterflyActionRequestTime_cmd),
                        escapeSqlValue(newRequestTime), uid);
        TaoLog.Logd("cm_db", "update string: " + updateStr);
        mDbCon.getWritableDatabase().beginTransaction();
        try {
            mDbCon.getWritableDatabase().execSQL(updateStr);

            mDbCon.getWritableDatabase().setTransactionSuccessful();
        } catch (SQLException e) {
            TaoLog.Logd("cm_db", "err: " + e.toString());
        } finally {
            mDbCon.getWritableDatabase().endTransaction();
        }
    }

    /**
     * Returns column 0 of the last row for the user. Returns null when there is no row or an
     * SQLException is caught inside the try.
     */
    public String GetAccountLastPersonalButterflyActionRequestTime(long uid) {
        String returnValue = null;

        mDbCon.getReadableDatabase().beginTransaction();
        String queryStr = String
                .format(mCtx.getResources()
                        .getString(R.string.str_catchme_bizlogic_GetAccountLastPersonalButterflyActionRequestTime_cmd), uid);
        TaoLog.Logd("cm_db", "query string: " + queryStr);
        Cursor cur = mDbCon.getReadableDatabase().rawQuery(queryStr, null);

        try {
            if (cur != null) {

                cur.moveToFirst();
                // Each row overwrites returnValue, so the last row wins.
                while (!cur.isAfterLast()) {
                    returnValue = cur.getString(0);

                    // move to next
                    cur.moveToNext();
                }

                cur.close();
            }

            mDbCon.getReadableDatabase().setTransactionSuccessful();
        } catch (SQLException e) {
            TaoLog.Logd("cm_db", "err: " + e.toString());

            returnValue = null;
        } finally {
            mDbCon.getReadableDatabase().endTransaction();
        }

        return returnValue;
    }

    /**
     * Stores aid for the user, the value GetAccountPersonalButterflyAid reads back.
     */
    public void UpdateAccountPersonalButterflyAid(long uid, long aid) {
        String updateStr = String
                .format(mCtx.getResources().getString(R.string.str_catchme_bizlogic_UpdateAccountPersonalButterflyAid_cmd),
                        aid, uid);
        TaoLog.Logd("cm_db", "update string: " + updateStr);
        mDbCon.getWritableDatabase().beginTransaction();
        try {
            mDbCon.getWritableDatabase().execSQL(updateStr);

            mDbCon.getWritableDatabase().setTransactionSuccessful();
        } catch (SQLException e) {
            TaoLog.Logd("cm_db", "err: " + e.toString());
        } finally {
            mDbCon.getWritableDatabase().endTransaction();
        }
    }

    /**
     * Returns 0 when there is no row or on SQLException, so a stored 0 cannot be told apart from a
     * missing value.
     */
    public long GetAccountPersonalButterflyAid(long uid) {
        long returnValue = 0;

        mDbCon.getReadableDatabase().beginTransaction();
        String queryStr = String
                .format(mCtx.getResources().getString(R.string.str_catchme_bizlogic_GetAccountPersonalButterflyAid_cmd),
                        uid);
        TaoLog.Logd("cm_db", "query string: " + queryStr);
        Cursor cur = mDbCon.getReadableDatabase().rawQuery(queryStr, null);

        try {
            if (cur != null) {

                cur.moveToFirst();
                while (!cur.isAfterLast()) {
                    returnValue = cur.getInt(0);

                    // move to next
                    cur.moveToNext();
                }

                cur.close();
            }

            mDbCon.getReadableDatabase().setTransactionSuccessful();
        } catch (SQLException e) {
            TaoLog.Logd("cm_db", "err: " + e.toString());

            returnValue = 0;
        } finally {
            mDbCon.getReadableDatabase().endTransaction();
        }

        return returnValue;
    }

    /**
     * Builds one activity model from fixed columns 0-5 and 7, without reading column 6. With
     * several rows each one overwrites the same model, so the last wins, and no rows gives null.
     */
    public CMActivityModel GetPersonalButterflyActivityByAid(long aid) {
        CMActivityModel returningValue = null;

        mDbCon.getReadableDatabase().beginTransaction();
        String qryStr = String
                .format(mCtx.getResources().getString(R.string.str_catchme_bizlogic_GetPersonalButterflyActivityByAid),
                        aid);
        TaoLog.Logd("cm_db", "query string: " + qryStr);
        Cursor cur = mDbCon.getReadableDatabase().rawQuery(qryStr, null);

        try {
            if (cur != null) {
                cur.moveToFirst();
                // The model is created on the first row and reused for any later rows instead of
                // being replaced.
                while (!cur.isAfterLast()) {
                    if (returningValue == null) {
                        returningValue = new CMActivityModel();
                    }

                    // copy activity value from sqlite to activity model
                    returningValue.id = cur.getLong(0);
                    returningValue.name = cur.getString(1);
                    returningValue.desc = cur.getString(2);
                    returningValue.detailWapUrl = cur.getString(3);

                    // Both dates share one try, so a bad expiry clears a start date that did
                    // parse.
                    try {
                        returningValue.startDate = fmt.parse(cur.getString(4));
                        returningValue.expiredDate = fmt.parse(cur.getString(5));
                    } catch (ParseException e) {
                        returningValue.startDate = null;
                        returningValue.expiredDate = null;
                    }

                    returningValue.butterflyQuantity = cur.getInt(7);

                    // move to next
                    cur.moveToNext();
                }

                cur.close();
            }

            mDbCon.getReadableDatabase().setTransactionSuccessful();
        } catch (SQLException e) {
            TaoLog.Logd("cm_db", "err: " + e.toString());

            returningValue = null;
        } finally {
            mDbCon.getReadableDatabase().endTransaction();
        }

        return returningValue;
    }

    /**
     * Returns the stored butterfly type for the user. Returns 0 when no row exists or on error,
     * and updateSelectedButterflyType writes this value.
     */
    public int getSelectedButterflyType(long uid) {
        int returnValue = 0; // default value

        mDbCon.getReadableDatabase().beginTransaction();
        String queryStr = String
                .format(mCtx.getResources().getString(R.string.str_catchme_bizlogic_GetSelectedButterflyType),
                        uid);
        TaoLog.Logd("cm_db", "query string: " + queryStr);
        Cursor cur = mDbCon.getReadableDatabase().rawQuery(queryStr, null);

        try {
            if (cur != null) {

                cur.moveToFirst();
                while (!cur.isAfterLast()) {
                    returnValue = cur.getInt(0);

                    // move to next
                    cur.moveToNext();
                }

                cur.close();
            }

            mDbCon.getReadableDatabase().setTransactionSuccessful();
        } catch (SQLException e) {
            TaoLog.Logd("cm_db", "err: " + e.toString());

            returnValue = 0;
        } finally {
            mDbCon.getReadableDatabase().endTransaction();
        }

        return returnValue;
    }

    public void updateSelectedButterflyType(long uid, int type) {
        // type is passed before uid.
        String updateStr = String
                .format(mCtx.getString(R.string.str_catchme_bizlogic_UpdateSelectedButterflyType),
                        type, uid);
        TaoLog.Logd("cm_db", "update string: " + updateStr);
        mDbCon.getWritableDatabase().beginTransaction();
        try {
            mDbCon.getWritableDatabase().execSQL(updateStr);

            mDbCon.getWritableDatabase().setTransactionSuccessful();
        } catch (SQLException e) {
            TaoLog.Logd("cm_db", "err: " + e.toString());
        } finally {
            mDbCon.getWritableDatabase().endTransaction();
        }
    }

    /**
     * Defaults to 1 when no row exists or on error. updateNeverPersonalFlyStatus passes 0 as the
     * value it writes.
     */
    public int getNeverPersonalFlyStatus(long uid) {
        int returnValue = 1; // default value

        mDbCon.getReadableDatabase().beginTransaction();
        String queryStr = String
                .format(mCtx.getResources().getString(R.string.str_catchme_bizlogic_GetNeverFlyPersonal), uid);
        TaoLog.Logd("cm_db", "query string: " + queryStr);
        Cursor cur = mDbCon.getReadableDatabase().rawQuery(queryStr, null);

        try {
            if (cur != null) {

                cur.moveToFirst();
                while (!cur.isAfterLast()) {
                    returnValue = cur.getInt(0);

                    // move to next
                    cur.moveToNext();
                }

                cur.close();
            }

            mDbCon.getReadableDatabase().setTransactionSuccessful();
        } catch (SQLException e) {
            TaoLog.Logd("cm_db", "err: " + e.toString());

            returnValue = 1;
        } finally {
            mDbCon.getReadableDatabase().endTransaction();
        }

        return returnValue;
    }

    /**
     * Always passes 0 as the new value, and no method here passes 1.
     */
    public void updateNeverPersonalFlyStatus(long uid) {
        String updateStr = String
                .format(mCtx.getString(R.string.str_catchme_bizlogic_UpdateNeverFlyPersonal), 0, uid);
        TaoLog.Logd("cm_db", "update string: " + updateStr);
        mDbCon.getWritableDatabase().beginTransaction();
        try {
            mDbCon.getWritableDatabase().execSQL(updateStr);

            mDbCon.getWritableDatabase().setTransactionSuccessful();
        } catch (SQLException e) {
            TaoLog.Logd("cm_db", "err: " + e.toString());
        } finally {
            mDbCon.getWritableDatabase().endTransaction();
        }
    }

    /**
     * Rewrites the owner and catcher of one personal butterfly. The values are passed in the order
     * ownerId, ownerAcc, catcherId, catcherAcc, uid, bid, with the two account names escaped.
     */
    public void updatePersonalButterflyInfo(long uid, long bid, long ownerId, String ownerAcc,
            long catcherId, String catcherAcc) {
        String updateStr = String
                .format(mCtx.getString(R.string.str_catchme_bizlogic_UpdateLocalPersonalButterflyInfo),
                        ownerId, escapeSqlValue(ownerAcc), catcherId, escapeSqlValue(catcherAcc), uid, bid);
        TaoLog.Logd("cm_db", "update string: " + updateStr);
        mDbCon.getWritableDatabase().beginTransaction();
        try {
            mDbCon.getWritableDatabase().execSQL(updateStr);

            mDbCon.getWritableDatabase().setTransactionSuccessful();
        } catch (SQLException e) {
            TaoLog.Logd("cm_db", "err: " + e.toString());
        } finally {
            mDbCon.getWritableDatabase().endTransaction();
        }
    }

    /**
     * Reads the stored flag for the user. Returns 0 when no row exists or on error.
     */
    public int getMuseumDataUpdatedValueByUID(long uid) {
        int returnValue = 0; // default value

        mDbCon.getReadableDatabase().beginTransaction();
        String queryStr = String
                .format(mCtx.getResources().getString(R.string.str_catchme_bizlogic_GetMuseumDataUpdatedFlag), uid);
        TaoLog.Logd("cm_db", "query string: " + queryStr);
        Cursor cur = mDbCon.getReadableDatabase().rawQuery(queryStr, null);

        try {
            if (cur != null) {

                cur.moveToFirst();
                while (!cur.isAfterLast()) {
                    returnValue = cur.getInt(0);

                    // move to next
                    cur.moveToNext();
                }

                cur.close();
            }

            mDbCon.getReadableDatabase().setTransactionSuccessful();
        } catch (SQLException e) {
            TaoLog.Logd("cm_db", "err: " + e.toString());

            returnValue = 0;
        } finally {
            mDbCon.getReadableDatabase().endTransaction();
        }

        return returnValue;
    }

    /**
     * Only uid is passed, so the value written comes from the template itself.
     */
    public void updateMuseumDataUpdatedValueByUID(long uid) {
        String updateStr = String
                .format(mCtx.getString(R.string.str_catchme_bizlogic_UpdateMuseumDataUpdatedFlag), uid);
        TaoLog.Logd("cm_db", "update string: " + updateStr);
        mDbCon.getWritableDatabase().beginTransaction();
        try {
            mDbCon.getWritableDatabase().execSQL(updateStr);

            mDbCon.getWritableDatabase().setTransactionSuccessful();
        } catch (SQLException e) {
            TaoLog.Logd("cm_db", "err: " + e.toString());
        } finally {
            mDbCon.getWritableDatabase().endTransaction();
        }
    }

    /**
     * Returns true without touching the database.
     */
    @Deprecated
    public boolean addPOI(CMPOIModel poi) {
        boolean returningValue = true;
        return returningValue;
    }

    /**
     * Returns true without touching the database.
     */
    @Deprecated
    public boolean addMetadata(String key, int i, float f, double d) {
        boolean returningValue = true;
        return returningValue;
    }

    // replace ' to '' in string values, leaving null and non-string values as they are
    private static Object escapeSqlValue(Object value) {
        // Example: it's becomes it''s, which SQL reads back as it's inside a single-quoted
        // literal. Numbers stay numbers, so %d and %f placeholders still receive numeric
        // arguments.
        if (value instanceof String) {
            return ((String) value).replace("'", "''");
        }
        return value;
    }

    // replace ' to '' in string
    public String getEscapeString(String input) {
        String returningString;

        // null yields empty text rather than null, which is why addActivity and addPersonalLottery
        // pass possibly missing fields through this method.
        if (input == null) {
            returningString = "";
        } else {
            // replaceAll takes a regex, and \\' is an escaped quote that matches one single quote,
            // so a'b'c becomes a''b''c.
            returningString = input.replaceAll("\\'", "''");
        }

        return returningString;
    }
}
