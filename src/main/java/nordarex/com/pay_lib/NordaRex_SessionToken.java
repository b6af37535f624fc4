package nordarex.com.pay_lib;

import io.paperdb.Paper;

import rx.Observable;
import rx.functions.Action1;
import rx.schedulers.Schedulers;

/**
 * Session token kept in Paper storage. "noToken" stands for no session.
 */
public class NordaRex_SessionToken {

    private static String paperToken = "session Token";

    public static void setSessionToken(String token) {

        // Written on a computation thread, so an immediate getSessionToken may still return the
        // previous value.
        Observable.just(token).subscribeOn(Schedulers.computation()).subscribe(new Action1<String>() {
            @Override
            public void call(String token) {
                Paper.book().write(paperToken,token);

            }
        });

    }

    public static String getSessionToken() {
        return Paper.book().read(paperToken, "noToken");
    }

    public static void clearToken(){
        // Written synchronously, unlike setSessionToken.
        Paper.book().write(paperToken,"noToken");
    }
}
