/*
 * Wraps a routed actor cell's message send: when instrumentation is enabled, it reports a router
 * receive before the original method runs and a completion afterwards, even if that method throws.
 */
package akka.routing

import akka.actor._
import akka.dispatch.Envelope
import cinnamon.agent.api.OriginalMethod
import cinnamon.instrument.akka.ActorInstrumentation

/**
 * INTERNAL API
 */
private[akka] class InstrumentedRoutedActorCell extends ActorCell(null, null, null, null, null) {

  def aroundSendMessage(envelope: Envelope): Unit = {

    val instrumented = ActorInstrumentation.isEnabled(systemImpl)

    var receivedContext: AnyRef = null

    if (instrumented) {
      val toldContext = Envelope.getContext(envelope)
      receivedContext = systemImpl.instrumentation.routerActorReceived(self, envelope.message, toldContext)
    }

    try {
      OriginalMethod.callVoid()
    } finally {
      if (instrumented) {
        // Passes along the context returned by routerActorReceived, pairing the completion with
        // its receive.
        systemImpl.instrumentation.routerActorCompleted(self, envelope.message, receivedContext)
      }
    }

  }

}
