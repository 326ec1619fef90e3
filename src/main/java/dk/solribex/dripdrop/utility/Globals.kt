/*
 * Holds shared constants in a companion object so they can be read as Globals.NAME without an
 * instance. They include integer request codes, string keys and values, error codes and dialog
 * tags, plus three mutable page and API URLs. Several names share the same string value, so a
 * change to one does not change the others.
 */
package dk.solribex.dripdrop.utility

/**
 * The class has no instance members; all values live in the single companion object.
 */
class Globals {
    companion object {
        /**
         * Declared as val rather than const val, so these values cannot be used as annotation
         * arguments.
         */
        val VALUE : Long = 200


        /**
         * The three request codes are distinct (1001, 1002, 1003); a new code should avoid these
         * values.
         */
        val BARCODE_REQUEST_CODE = 1001
        val SCAN_CREDIT_CARD_CODE_UPDATE = 1002
        val SCAN_CREDIT_CARD_CODE_SIGNUP = 1003



        // PAGES (settable, so a run can point them at another document host)
        var TERMS_LINK = "https://docs.example/terms.pdf"
        /**
         * Because the companion object is a process-wide singleton, assigning any of these var
         * fields changes the value seen by every later reader.
         */
        var PRIVACY_POLICY_LINK = "https://docs.example/privacy-policy.pdf"
        // Base URL of the umbrella release API (FSMap.unlockUmbrella)
        var RELEASE_API_URL = "https://umbrella-api.example"

        val PAYMENT_REQUEST_DEPOSIT = "DEPOSIT"

        val DEV_VERSION = "dev"
        val LIVE_VERSION = "live"

    //user document keys
        val USERS = "users"
        val USER_ID = "userId"
        /**
         * BALANCE_TYPE and STANDS_TYPE are both "type", so either name yields the same key.
         */
        val BALANCE_TYPE = "type"
        val PAY_DEPOSIT_CALL = "httpsPaymentsOnCall"

        val USER_BALANCE = "balance"
        val USER_CARD_ID = "cardId"
        val USER_DEPOSIT = "deposit"
        val USER_FCM_TOKEN = "fcmToken"
        val USER_LANGUAGE = "language"

        val DEVICE_INFO_TITLE = "device"
        val DEVICE_INFO_OS_VERSION = "osVersion"
        val DEVICE_INFO_APP_VERSION = "appVersion"
        val USER_LAST_LAUNCH = "last_launch"
        val USER_INVENTORY = "inventory"
        val USER_MARK_BROKEN = "broken"
        val USER_TRANSACTION = "transactions"
        val USER_UID = "uid"


        val MAP_STANDS = "stands"
        val STAND_GROUPS = "standGroups"
        val STAND_GROUP_GLOBAL = "global"
        val STAND_GROUP_GLOBAL_DEV = "test_standgroup"
        val PAYMENT_MODEL = "paymentModels"

        val MAP_UMBRELLAS = "umbrellas"


        val RELEASE_REQUEST = "RELEASE"

        val STANDS_ID_KEY = "standId"
        val STANDS_TYPE = "type"

        val PARTICLE_REQUEST_RELEASE = "httpsParticleOnCall"
        /**
         * AMOUNT and HISTORY_TRANSACTION_PRICE are both "amount".
         */
        val AMOUNT = "amount"

        val PAGES = "pages"
        val FAQ = "faq"
        val TOS = "terms"

        /**
         * CARD_ID holds the same text as USER_CARD_ID, "cardId".
         */
        val CARD_ID = "cardId"
        val STRIPE_INFO_TITLE = "stripe"
        val CUSTOMER_ID = "customerId"
        val SHORT_CARD_NUMBER = "shortCardNumber"
        val CARD_TOKEN = "token"

        val ADD_CARD_REQUEST = "httpsAddCardOnCall"

        val INCORRECT_NUMBER = "incorrect_number"
        val PROCESS_ERROR = "processing_error"
        val EXPIRED_CARD = "expired_card"
        val INCORRECT_CVC = "incorrect_cvc"
        val CARD_DECLINED = "card_declined"

        val NO_AVAILABLE_UMB = "no_available_umbrella"
        val TIMEOUT = "timeout"

        val INVENTORY_FULL = "user_inventory_full"
        val LOW_BALANCE = "user_balance_not_full"

        val NEVER_EXITED = "never_exited"
        val RETURNED_UMBRELLA = "umbrella_returned"
        val UMBRELLA_RELEASED = "released"
        /**
         * Unlike the other codes, this value contains a space rather than an underscore, so exact
         * string matches must keep the space.
         */
        val POSSIBLE_OFFLINE = "possibly offline"

        val USER_HISTORY = "history"
        val HISTORY_STATUS = "status"
        val UMBRELLA_RETURNED = "UMBRELLA_RETURNED"
        val UMBRELLA_LEFT = "UMBRELLA_LEFT"
        val UMBRELLA_NO_CHARGE = "UMBRELLA_NO_CHARGE"
        val USER_BOUGHT_UMBRELLA = "USER_BOUGHT_UMBRELLA"
        val USER_TRANSACTION_ERROR = "USER_TRANSACTION_ERROR"

        val USER_HISTORY_TRANSACTION = "USER_TRANSACTION"
        val HISTORY_TRANSACTION_PRICE = "amount"
        val HISTORY_TRANSACTION_CURRENCY = "currency"

        val DIALOG_IDENTIFIER_MORE_MENU_FRAGMENT = "MoreMenuFragment"
        val DIALOG_IDENTIFIER_SIGNUP_VALIDATE_FRAGMENT ="SignupValidateFragment"
        val DIALOG_IDENTIFIER_CREDIT_CARD_FRAGMENT ="CreditCardFragment"
        val DIALOG_IDENTIFIER_LOGOUT ="LOGOUT"
        val DIALOG_IDENTIFIER_MARK_BROKEN ="MarkAsBroken"

        /**
         * DIALOG_CREDIT_CARD_DECLINE equals CARD_DECLINED ("card_declined"), so the two strings
         * compare equal.
         */
        val DIALOG_CREDIT_CARD_DECLINE ="card_declined"
        val DIALOG_CREDIT_CARD_UPDATED ="card_updated"
    }
}
