/*
 * Event bus over a PublishSubject: subscribers receive only later events, filtered by class
 * through listen.
 */
package soy.menesiano.sanpablo.utils

import io.reactivex.Observable
import io.reactivex.subjects.PublishSubject

object RxBus {
    private val publisher = PublishSubject.create<Any>()

    fun publish(event: Any) {
        publisher.onNext(event)
    }

    fun <T> listen(eventType: Class<T>): Observable<T> = publisher.ofType(eventType)
}
