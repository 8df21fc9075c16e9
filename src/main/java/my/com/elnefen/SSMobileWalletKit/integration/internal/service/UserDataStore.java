/*
 * Keeps a wallet user's identity (member ID and UDID), DMK, last sync time, card list and display
 * settings in two shared-preference stores, passing the key from AppKeyStore to every read and
 * write. initUser has to run first: it loads the application key and, when the member changes,
 * clears the user store and creates a new key bound to a kept or freshly generated UDID. Member
 * ID, UDID and sync time are cached in fields after the first read and dropped by clearUserData.
 * Cards are stored as one whole list, so each single-card change reads the list, edits it and
 * writes it back through saveCards, which sorts every card's barcodes by expiry. applyParameters
 * turns server parameters into the settings that the settings getters read back.
 */
package my.com.elnefen.SSMobileWalletKit.integration.internal.service;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import my.com.elnefen.SSMobileAndroidUtilEngine.common.StorageUtil;
import my.com.elnefen.SSMobileUtilEngine.codec.HexUtil;
import my.com.elnefen.SSMobileUtilEngine.common.StringFormatUtil;
import my.com.elnefen.SSMobileUtilEngine.exception.SSError;
import my.com.elnefen.SSMobileUtilEngine.exception.SSErrorType;
import my.com.elnefen.SSMobileUtilEngine.security.CryptoUtil;
import my.com.elnefen.SSMobileWalletKit.integration.internal.service.dao.BarcodeDAO;
import my.com.elnefen.SSMobileWalletKit.integration.internal.service.dao.CardDAO;
import my.com.elnefen.SSMobileWalletKit.integration.internal.service.dao.ParameterDAO;
import my.com.elnefen.SSMobileWalletKit.util.InvalidInitException;
import my.com.elnefen.SSMobileWalletKit.util.KeystoreResetException;

import org.junit.Assert;

public class UserDataStore
{
    private static final String         KEY_DMK                         = "KEY_DMK";
    /**
     * User store: member ID, UDID, DMK, card list and sync time; it is the only store
     * clearUserData empties.
     */
    private static final String         SHARED_PREF_USER                = "SSMOBILEWALLETKIT_USER";
    /**
     * Settings store: locale and display flags, which survive clearUserData and a change of
     * member.
     */
    private static final String         SHARED_PREF_USER_SETTING        = "SSMOBILEWALLETKIT_USER_SETTING";
    private static final String         KEY_MEMBERID                    = "KEY_MEMBERID";
    private static final String         KEY_CARD_LIST                   = "KEY_CARD_LIST";
    private static final String         KEY_UDID                        = "KEY_UDID";
    private static final String         KEY_DEFAULT_LOCALE              = "KEY_DEFAULT_LOCALE";
    private static final String         KEY_ENABLE_GEO_LOCATION         = "KEY_ENABLE_GEO_LOCATION";
    private static final String         KEY_HIDE_BANK_LOGO              = "KEY_HIDE_BANK_LOGO";
    private static final String         KEY_LOCATION_REMINDER_STATUS    = "KEY_LOCATION_REMINDER_STATUS";
    private static final String         KEY_HIDE_REMINDER               = "KEY_HIDE_REMINDER";
    private static final String         KEY_LAST_SYNC_DATE_TIME         = "KEY_LAST_SYNC_DATE_TIME";

    /**
     * volatile is needed for the double-checked locking in getInstance, so another thread never
     * sees a reference to a partly built object.
     */
    private static volatile UserDataStore instance   = null;

    /**
     * Lazy caches filled by the getters; null or empty means the value has not been read from
     * storage yet.
     */
    private String                      udid;
    private String                      memberId;
    private String                      lastSyncDateTime;

    public UserDataStore()
    {
        // Throws an AssertionError if the singleton already exists, so a direct construction after
        // getInstance has run fails.
        Assert.assertTrue("Duplication of singleton instance", instance == null);
        this.udid = null;
        this.memberId = null;
        this.lastSyncDateTime = null;
    }

    public static final UserDataStore getInstance()
    {
        // The outer check skips the lock once the instance exists; the inner check stops two
        // threads that both saw null from each building one, which would also trip the
        // constructor's assertion.
        if (instance == null)
        {
            synchronized (UserDataStore.class)
            {
                if (instance == null)
                {
                    instance = new UserDataStore();
                }
            }
        }
        return instance;
    }

    public void setGeoLocationEnabled(boolean isEnabled) throws SSError
    {
        // Booleans are stored as the strings "true" or "false" and read back with Boolean.valueOf.
        StorageUtil.SharedPreferences.setString(SHARED_PREF_USER_SETTING, KEY_ENABLE_GEO_LOCATION, String.valueOf(isEnabled), this.getStorageKey());
    }

    public void setBankLogoHidden(boolean isHidden) throws SSError
    {
        StorageUtil.SharedPreferences.setString(SHARED_PREF_USER_SETTING, KEY_HIDE_BANK_LOGO, String.valueOf(isHidden), this.getStorageKey());
    }

    public void setReminderHidden(boolean isHidden) throws SSError
    {
        StorageUtil.SharedPreferences.setString(SHARED_PREF_USER_SETTING, KEY_HIDE_REMINDER, String.valueOf(isHidden), this.getStorageKey());
    }

    public String getLastSyncDateTime() throws SSError
    {
        // Storage is read only while the cache is empty, so a stored empty value sends every call
        // back to storage.
        if (StringFormatUtil.isEmptyString(this.lastSyncDateTime))
        {
            this.lastSyncDateTime = StorageUtil.SharedPreferences.getString(SHARED_PREF_USER, KEY_LAST_SYNC_DATE_TIME, this.getStorageKey());
        }

        return this.lastSyncDateTime;
    }

    public String getMemberId() throws SSError
    {
        if (StringFormatUtil.isEmptyString(this.memberId))
        {
            this.memberId = StorageUtil.SharedPreferences.getString(SHARED_PREF_USER, KEY_MEMBERID,  this.getStorageKey());
        }
        return this.memberId;
    }

    public String getUdid() throws SSError
    {
        if (StringFormatUtil.isEmptyString(this.udid))
        {
            this.udid = StorageUtil.SharedPreferences.getString(SHARED_PREF_USER, KEY_UDID, this.getStorageKey());
        }
        return this.udid;
    }

    public void setDefaultLocale(String defaultLocale) throws SSError
    {
        StorageUtil.SharedPreferences.setString(SHARED_PREF_USER_SETTING, KEY_DEFAULT_LOCALE, defaultLocale, this.getStorageKey());
    }

    public String getDefaultLocale() throws SSError
    {
        return StorageUtil.SharedPreferences.getString(SHARED_PREF_USER_SETTING, KEY_DEFAULT_LOCALE, this.getStorageKey());
    }

    public boolean isGeoLocationEnabled() throws SSError
    {
        // Boolean.valueOf gives false for null or any text other than "true" in any case, so an
        // unset flag reads as false.
        return Boolean.valueOf(StorageUtil.SharedPreferences.getString(SHARED_PREF_USER_SETTING, KEY_ENABLE_GEO_LOCATION, this.getStorageKey()));
    }

    public boolean isBankLogoHidden() throws SSError
    {
        return Boolean.valueOf(StorageUtil.SharedPreferences.getString(SHARED_PREF_USER_SETTING, KEY_HIDE_BANK_LOGO, this.getStorageKey()));
    }

    public boolean isReminderHidden() throws SSError
    {
        return Boolean.valueOf(StorageUtil.SharedPreferences.getString(SHARED_PREF_USER_SETTING, KEY_HIDE_REMINDER, this.getStorageKey()));
    }

    public boolean isLocationReminderEnabled() throws SSError
    {
        return Boolean.valueOf(StorageUtil.SharedPreferences.getString(SHARED_PREF_USER_SETTING, KEY_LOCATION_REMINDER_STATUS, this.getStorageKey()));
    }

    private String getStorageKey() throws SSError
    {
        try
        {
            // Both AppKeyStore failures below become the same SSError with code "9001", so every
            // keyed read and write in this class throws it until initUser has loaded a key.
            return AppKeyStore.getInstance().getKey();
        }
        catch (InvalidInitException e1)
        {
            if (AndroidKitContext.getLogger() != null && AndroidKitContext.getLogger().isDebugEnabled())
                AndroidKitContext.getLogger().debug("Check user data existence error : " + e1.getClass().getSimpleName());
            throw new SSError("SSMobileWalletKitErrorDomain", SSErrorType.SSErrorTypeApplication, "9001", null, null, null, null);
        }
        catch (KeystoreResetException e1)
        {
            if (AndroidKitContext.getLogger() != null && AndroidKitContext.getLogger().isDebugEnabled())
                AndroidKitContext.getLogger().debug("Check user data existence error : " + e1.getClass().getSimpleName());
            throw new SSError("SSMobileWalletKitErrorDomain", SSErrorType.SSErrorTypeApplication, "9001", null, null, null, null);

        }
    }

    public void saveCards(List<CardDAO> cards) throws SSError
    {
        if (cards != null && cards.size() > 0)
        {
            int I = 0;
            for (CardDAO card : cards)
            {
                // Sorting changes the barcode lists inside the caller's own CardDAO objects before
                // the whole list is written.
                sortBarcodesByExpiry(card.getBarcodeList());
                cards.set(I, card);
                I += 1;
            }
            StorageUtil.SharedPreferences.setArrayObject(SHARED_PREF_USER, KEY_CARD_LIST, cards, this.getStorageKey());
        }
        else
        {
            // A null or empty list deletes the stored entry instead of writing an empty one.
            StorageUtil.SharedPreferences.remove(SHARED_PREF_USER, KEY_CARD_LIST, this.getStorageKey());
        }
    }

    public List<CardDAO> getCards() throws SSError
    {
        // The CardDAO class name is passed so the storage layer can rebuild the objects, which are
        // then cast back one by one.
        List<Object> cardListObject = StorageUtil.SharedPreferences.getArrayObject(SHARED_PREF_USER, KEY_CARD_LIST, CardDAO.class.getName(), this.getStorageKey());
        List<CardDAO> cardList = null;
        // A null from storage is passed on as null rather than an empty list, so callers test for
        // both.
        if (cardListObject != null)
        {
            cardList = new ArrayList<CardDAO>();
            for (Object card : cardListObject)
            {
                cardList.add((CardDAO) card);
            }
        }
        return cardList;
    }

    public String getDmk() throws SSError
    {
        return StorageUtil.SharedPreferences.getString(SHARED_PREF_USER, KEY_DMK, this.getStorageKey());
    }

    public void removeCard(String cardId) throws SSError
    {
        // The list is read before the null check on cardId, so a missing storage key throws even
        // when cardId is null.
        List<CardDAO> cards = this.getCards();
        if (cardId != null)
        {
            if (cards != null && cards.size() > 0)
            {
                for (int I = 0; I < cards.size(); I++)
                {
                    if (cardId.equalsIgnoreCase(cards.get(I).getCardId()))
                        cards.remove(I--);
                }
            }
            // Writes back even when the list is null or now empty, which deletes the stored entry
            // through saveCards.
            this.saveCards(cards);
        }
    }

    public void setLastSyncDateTime(String lastSyncDateTime) throws SSError
    {
        // Null or empty input is ignored, so the stored value and the cache both keep the previous
        // time.
        if (!StringFormatUtil.isEmptyString(lastSyncDateTime))
        {
            StorageUtil.SharedPreferences.setString(SHARED_PREF_USER, KEY_LAST_SYNC_DATE_TIME, lastSyncDateTime, this.getStorageKey());
            this.lastSyncDateTime = lastSyncDateTime;
        }
    }

    public void setMemberId(String memberId) throws SSError
    {
        // Storage is written before the cache, so a failure in getStorageKey or the write leaves
        // the cached value unchanged.
        StorageUtil.SharedPreferences.setString(SHARED_PREF_USER, KEY_MEMBERID, memberId, this.getStorageKey());
        this.memberId = memberId;
    }

    public void setLocationReminderEnabled(boolean isEnabled) throws SSError
    {
        StorageUtil.SharedPreferences.setString(SHARED_PREF_USER_SETTING, KEY_LOCATION_REMINDER_STATUS, String.valueOf(isEnabled), this.getStorageKey());
    }

    public void setDmk(String dmk) throws SSError
    {
        StorageUtil.SharedPreferences.setString(SHARED_PREF_USER, KEY_DMK, dmk, this.getStorageKey());
    }

    public boolean isMemberId(String memberId)
    {
        try
        {
            // Any SSError while reading the stored ID counts as no match, so this returns false
            // instead of throwing.
            if ((!StringFormatUtil.isEmptyString(memberId)) && memberId.equals(this.getMemberId()))
                return true;
        }
        catch (SSError error)
        {
        }

        return false;
    }

    public void setUdid(String udid) throws SSError
    {
        StorageUtil.SharedPreferences.setString(SHARED_PREF_USER, KEY_UDID, udid, this.getStorageKey());
        this.udid = udid;
    }

    /**
     * Barcode expiry sorting (nearest to expiry first)
     * Sorting happens everytime we save card list to shared preferences
     */
    private void sortBarcodesByExpiry(List<BarcodeDAO> barcodes)
    {
        // Null or empty lists are left as they are.
        if (barcodes != null && barcodes.size() > 0)
        {
            Collections.sort((barcodes), new Comparator<BarcodeDAO>()
            {

                @Override
                public int compare(BarcodeDAO lhs, BarcodeDAO rhs)
                {
                    // Expiry dates are strings holding millisecond timestamps, so "1000" sorts
                    // before "2000"; a non-numeric value makes Long.valueOf throw
                    // NumberFormatException, which escapes saveCards.
                    Date date1 = new Date(Long.valueOf(lhs.getExpiryDate()).longValue());
                    Date date2 = new Date(Long.valueOf(rhs.getExpiryDate()).longValue());

                    return date1.compareTo(date2);
                }

            });
        }
    }

    public void applyParameters(List<ParameterDAO> parameters) throws SSError
    {
        // These defaults apply when a parameter is absent: geo-location off, bank logo shown,
        // reminder hidden.
        boolean isGeoLocationEnabled  = false;
        boolean isBankLogoHidden      = false;
        boolean isReminderHidden      = true;
        String  defaultLocale         = null;

        if (parameters != null)
        {
            // When an ID appears more than once, the last value in the list wins.
            for (ParameterDAO parameter : parameters)
            {
                // IDs are matched ignoring case and unknown IDs are ignored; for IDs 201 and 202
                // only the value "1" gives true, so "0" or any other text gives false.
                if(parameter.getParamId().equalsIgnoreCase("200"))
                {
                    defaultLocale = parameter.getParamValue();
                }
                else if(parameter.getParamId().equalsIgnoreCase("201"))
                {
                    isGeoLocationEnabled = parameter.getParamValue().equalsIgnoreCase("1");
                }
                else if(parameter.getParamId().equalsIgnoreCase("202"))
                {
                    isBankLogoHidden = parameter.getParamValue().equalsIgnoreCase("1");
                }
                else if(parameter.getParamId().equalsIgnoreCase("203"))
                {
                    // a value of "1" means the reminder is shown
                    isReminderHidden = !parameter.getParamValue().equalsIgnoreCase("1");
                }
            }
        }

        // A locale set in the kit configuration overrides parameter 200; "zh-Hant" is used only
        // when both are empty, so an empty config plus param 200 "en" stores "en".
        String localeInKit = KitState.getInstance().getConfig().getApplicationLocale();
        if (StringFormatUtil.isEmptyString(localeInKit) == true)
        {
            /*
             * Find default from exiting params
             */
            if (StringFormatUtil.isEmptyString(defaultLocale) == true)
            {
                defaultLocale = "zh-Hant";
            }
        }
        else
        {
            /*
             * Use the locale in kit first
             */
            defaultLocale = localeInKit;
        }
        // All four settings are written on every call, so a parameter missing from this list puts
        // its setting back to the default above.
        UserDataStore.getInstance().setDefaultLocale(defaultLocale);
        UserDataStore.getInstance().setGeoLocationEnabled(isGeoLocationEnabled);
        UserDataStore.getInstance().setBankLogoHidden(isBankLogoHidden);
        UserDataStore.getInstance().setReminderHidden(isReminderHidden);
    }


    /**
     * The first card whose ID matches ignoring case is returned; null comes back when no list is
     * stored, cardId is empty or nothing matches.
     */
    public CardDAO getCard(String cardId) throws SSError
    {
        CardDAO resultCard = null;
        List<CardDAO> cards = this.getCards();
        if (cards != null && !StringFormatUtil.isEmptyString(cardId))
        {
            for (CardDAO card : cards)
            {
                if (card.getCardId().equalsIgnoreCase(cardId))
                {
                    resultCard = card;
                    break;
                }
            }
        }
        return resultCard;
    }


    /**
     * Replaces the first card with the same ID (ignoring case) at its current position, or appends
     * it when none matches; the whole list is then rewritten through saveCards, which re-sorts the
     * barcodes of every card.
     */
    public void saveCard(CardDAO card) throws SSError
    {
        List<CardDAO> cards = this.getCards();
        // A null card writes nothing, though the list has already been read.
        if (card != null)
        {
            boolean isFound = false;
            if (cards != null)
            {
                int I = 0;
                for (CardDAO searchCard : cards)
                {
                    if (searchCard.getCardId().equalsIgnoreCase(card.getCardId()))
                    {
                        cards.set(I, card);
                        isFound = true;
                        break;
                    }
                    I++;
                }
            }
            else
            {
                cards = new ArrayList<CardDAO>();
            }

            if (!isFound)
            {
                cards.add(card);
            }
            this.saveCards(cards);
        }
    }


    /**
     * Leaves SHARED_PREF_USER_SETTING untouched. The cached member ID, UDID and sync time go with
     * the stored ones.
     */
    public void clearUserData()
    {
        // Clearing takes no storage key, so this still works when AppKeyStore has no key loaded.
        StorageUtil.SharedPreferences.clearAll(SHARED_PREF_USER);
        this.memberId = null;
        this.udid = null;
        this.lastSyncDateTime = null;
    }


    public void initUser(String applicationKey, String memberId) throws SSError
    {
        // The key is loaded first so that getKey below can open the storage written for the
        // previous user.
        AppKeyStore.getInstance().loadKey(applicationKey);
        boolean isNewUser = true;
        String  oldUDID = null;

        try
        {
            String storageKey = AppKeyStore.getInstance().getKey();
            if (!StringFormatUtil.isEmptyString(storageKey))
            {
                String oldMemberId = StorageUtil.SharedPreferences.getString(SHARED_PREF_USER, KEY_MEMBERID, storageKey);
                // The same member keeps its data and key; a different or missing member keeps the
                // old UDID so the device identity carries over to the new member.
                if (!StringFormatUtil.isEmptyString(oldMemberId) && memberId.equals(oldMemberId))
                {
                    isNewUser = false;
                }
                else
                {
                    oldUDID = StorageUtil.SharedPreferences.getString(SHARED_PREF_USER, KEY_UDID, storageKey);
                }
            }
        }
        catch (InvalidInitException e)
        {
            if (AndroidKitContext.getLogger() != null && AndroidKitContext.getLogger().isDebugEnabled())
                AndroidKitContext.getLogger().debug("Check user data existence error : " + e.getClass().getSimpleName());
            throw new SSError("SSMobileWalletKitErrorDomain", SSErrorType.SSErrorTypeApplication, "9001", null, null, null, null);
        }
        catch (KeystoreResetException e)
        {

        }

        if (isNewUser)
        {
            try
            {
                // The old member's data is cleared before the new key is created, so none of it
                // stays readable alongside the new member.
                clearUserData();
                if (StringFormatUtil.isEmptyString(oldUDID))
                {
                    // With no earlier UDID, a new one is made by hex-encoding 20 random bytes.
                    oldUDID = HexUtil.encodeToString(CryptoUtil.generateRandomBytes(20));
                }
                // The new key is created before the member ID and UDID are written, because those
                // writes fetch the storage key from AppKeyStore.
                AppKeyStore.getInstance().createKey(applicationKey, oldUDID);
                UserDataStore.getInstance().setMemberId(memberId);
                UserDataStore.getInstance().setUdid(oldUDID);
            }
            catch (InvalidInitException | KeystoreResetException e)
            {
                throw new SSError("SSMobileWalletKitErrorDomain", SSErrorType.SSErrorTypeApplication, "9001", null, null, null, null);
            }
        }
    }


    public void saveCardForMember(String memberId, CardDAO card) throws SSError
    {
        // An empty member ID or a null card does nothing; a member ID that differs from the stored
        // one throws code "9003" instead of saving.
        if (!StringFormatUtil.isEmptyString(memberId) && card != null)
        {
            if (memberId.equals(this.getMemberId()))
            {
                this.saveCard(card);
            }
            else
            {
                throw new SSError("SSMobileWalletKitErrorDomain", SSErrorType.SSErrorTypeApplication, "9003", null, null, null, null);
            }
        }
    }

}
