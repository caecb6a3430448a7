/*
 * Runs one BaseApi request asynchronously and passes its lifecycle to up to two optional
 * listeners. Each overload builds the client, then the Retrofit instance, then the api's Flowable,
 * and subscribes a one-item subscriber. It forwards prepare, success, error, complete and finally
 * events, calling the NetWorkInterface before the BaseNetWorkInterface and skipping whichever is
 * null. The shorter overloads delegate by passing null for the missing listener, and the
 * four-argument form also composes a caller-supplied transformer onto the chain. No state is kept
 * between calls.
 */
package com.valbelia.fundo.netmanager;

import com.google.gson.JsonObject;
import com.valbelia.fundo.netmanager.interfaces.BaseNetWorkInterface;
import com.valbelia.fundo.netmanager.interfaces.NetWorkInterface;
import com.valbelia.utils.PtrCLog;

import io.reactivex.Flowable;
import io.reactivex.FlowableTransformer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Action;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import org.reactivestreams.Subscriber;
import org.reactivestreams.Subscription;

public class NetManager {
    /**
     * Delegates to the three-argument form with no base listener.
     */
    public static <T> void doHttp(BaseApi<T> api, final NetWorkInterface<T> netWorkInterface){
        doHttp(api, netWorkInterface, null);
    }

    /**
     * Delegates to the four-argument form with no base listener, so the transformer is applied.
     */
    public static <T> void doHttp(BaseApi<T> api, FlowableTransformer<T, T> transformer, final NetWorkInterface<T> netWorkInterface){
        doHttp(api, transformer, netWorkInterface, null);
    }

    public static <T> void doHttp(BaseApi<T> api, final NetWorkInterface<T> netWorkInterface, final BaseNetWorkInterface<T> baseNetWorkInterface){
        // A null api returns silently, and no listener callback fires.
        if(api == null) return;
        Subscriber<T> subscriber = new Subscriber<T>() {
            @Override
            public void onSubscribe(Subscription s) {
                // Only one item is requested; a Retrofit call emits one response body and then
                // completes, so onComplete still arrives.
                s.request(1);
                PtrCLog.d("onSubscribe");

            }

            @Override
            public void onNext(T t) {
                if (netWorkInterface != null) {
                    // Listeners run in a fixed order: NetWorkInterface first, then
                    // BaseNetWorkInterface.
                    netWorkInterface.onSuccess(t);
                }
                if(baseNetWorkInterface != null) {
                    baseNetWorkInterface.onBaseSuccess(t);
                }
                // Only JsonObject results are logged with their content; any other type logs a
                // bare marker.
                if (t instanceof JsonObject) {
                    PtrCLog.d("onNext=" + ((JsonObject) t).toString());
                }else{
                    PtrCLog.d("onNext");
                }
            }

            @Override
            public void onError(Throwable t) {
                if (netWorkInterface != null) {
                    // The error goes to both listeners before logging, and only its message is
                    // logged, without the stack trace.
                    netWorkInterface.onError(t);
                }
                if(baseNetWorkInterface != null) {
                    baseNetWorkInterface.onBaseError(t);
                }
                PtrCLog.d("onError=" + t.getMessage());
            }

            @Override
            public void onComplete() {
                if (netWorkInterface != null) {
                    netWorkInterface.onComplete();
                }
                if(baseNetWorkInterface != null) {
                    baseNetWorkInterface.onBaseComplete();
                }
                PtrCLog.d("onComplete");
            }

        };
        // The client, then Retrofit, then the Flowable are built fresh for every call, so each
        // request reads the current base URL and parameters.
        Flowable<T> flowable = api.getFlowable(api.getRetrofit(api.getClient()));
        // If a subclass returns null, nothing is subscribed and no callback, including onPrepare
        // and onFinally, is invoked.
        if(flowable != null) {
            // The io subscribeOn sits nearest the source, so the network call runs on the io
            // scheduler; observeOn then moves onNext, onError and onComplete to the main thread.
            flowable.subscribeOn(Schedulers.io())                 //指定上游在io线程，可以执行耗时操作
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribeOn(AndroidSchedulers.mainThread())  //指定当前执行在主线程
                    .doOnSubscribe(new Consumer<Subscription>() {
                        @Override
                        public void accept(Subscription s) throws Exception {
                            // onPrepare fires when the subscription is set up, before any result
                            // or error reaches the listeners.
                            if (netWorkInterface != null) {
                                netWorkInterface.onPrepare();
                            }
                            if(baseNetWorkInterface != null) {
                                baseNetWorkInterface.onBasePrepare();
                            }
                            PtrCLog.d("doOnSubscribe");
                        }
                    })
                    .doFinally(new Action() {
                        @Override
                        public void run() throws Exception {
                            // doFinally runs once after onComplete or onError has been delivered,
                            // or on cancellation, so onFinally comes last.
                            if (netWorkInterface != null) {
                                netWorkInterface.onFinally();
                            }
                            if(baseNetWorkInterface != null) {
                                baseNetWorkInterface.onBaseFinally();
                            }
                            PtrCLog.d("doFinally");
                        }
                    }).subscribe(subscriber);
        }
    }
    /**
     * Matches the three-argument form except that the caller's transformer is composed onto the
     * fully built chain.
     */
    public static <T> void doHttp(BaseApi<T> api, FlowableTransformer<T, T> transformer, final NetWorkInterface<T> netWorkInterface, final BaseNetWorkInterface<T> baseNetWorkInterface){
        if(api == null) return;
        Subscriber<T> subscriber = new Subscriber<T>() {
            @Override
            public void onSubscribe(Subscription s) {
                s.request(1);
                PtrCLog.d("onSubscribe");

            }

            @Override
            public void onNext(T t) {
                if (netWorkInterface != null) {
                    netWorkInterface.onSuccess(t);
                }
                if(baseNetWorkInterface != null) {
                    baseNetWorkInterface.onBaseSuccess(t);
                }
                if (t instanceof JsonObject) {
                    PtrCLog.d("onNext=" + ((JsonObject) t).toString());
                }else{
                    PtrCLog.d("onNext");
                }
            }

            @Override
            public void onError(Throwable t) {
                if (netWorkInterface != null) {
                    netWorkInterface.onError(t);
                }
                if(baseNetWorkInterface != null) {
                    baseNetWorkInterface.onBaseError(t);
                }
                PtrCLog.d("onError=" + t.getMessage());
            }

            @Override
            public void onComplete() {
                if (netWorkInterface != null) {
                    netWorkInterface.onComplete();
                }
                if(baseNetWorkInterface != null) {
                    baseNetWorkInterface.onBaseComplete();
                }
                PtrCLog.d("onComplete");
            }

        };
        // Parameters must already be set on api, because getFlowable reads them here.
        Flowable<T> flowable = api.getFlowable(api.getRetrofit(api.getClient()));
        if(flowable != null) {
            // The transformer is composed after observeOn and the lifecycle hooks, so its
            // operators receive items already on the main thread and sit between doFinally and the
            // subscriber.
            flowable.subscribeOn(Schedulers.io())                 //指定上游在io线程，可以执行耗时操作
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribeOn(AndroidSchedulers.mainThread())  //指定当前执行在主线程
                    .doOnSubscribe(new Consumer<Subscription>() {
                        @Override
                        public void accept(Subscription s) throws Exception {
                            if (netWorkInterface != null) {
                                netWorkInterface.onPrepare();
                            }
                            if(baseNetWorkInterface != null) {
                                baseNetWorkInterface.onBasePrepare();
                            }
                            PtrCLog.d("doOnSubscribe");
                        }
                    })
                    .doFinally(new Action() {
                        @Override
                        public void run() throws Exception {
                            if (netWorkInterface != null) {
                                netWorkInterface.onFinally();
                            }
                            if(baseNetWorkInterface != null) {
                                baseNetWorkInterface.onBaseFinally();
                            }
                            PtrCLog.d("doFinally");
                        }
                    }).compose(transformer).subscribe(subscriber);
        }
    }
}
