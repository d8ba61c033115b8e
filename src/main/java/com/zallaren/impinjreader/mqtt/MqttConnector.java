/*
 * Keeps one MQTT 5 client per thing and customer pair in a shared static map keyed by the combined
 * id. connect builds, authenticates and stores a client, then calls subscribe, which listens on
 * the thing's command topic and the customer's broadcast topic and hands each message to a thread
 * pool. publish and subscribe both look the client up in that map, so connect must have stored it
 * first. notifyThingsOffline uses publish to announce disconnected things and then drops them from
 * the cache.
 */
package com.zallaren.impinjreader.mqtt;

import com.zallaren.impinjreader.config.AppSettings;
import com.zallaren.impinjreader.logging.AppLogger;
import com.zallaren.impinjreader.app.Application;
import com.zallaren.impinjreader.utils.ReaderApiUtils;
import com.zallaren.impinjreader.utils.ReaderConnector;
import com.hivemq.client.mqtt.mqtt5.Mqtt5Client;
import com.hivemq.client.mqtt.mqtt5.Mqtt5ClientBuilder;
import com.hivemq.client.mqtt.mqtt5.lifecycle.Mqtt5ClientDisconnectedContext;
import com.hivemq.client.util.TypeSwitch;
import com.impinj.octane.ImpinjReader;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

public class MqttConnector {
	static final String topicPrefix = "CONNECTORTODEVICE/";

	/**
	 * There are two pools, so command handling queued here does not hold up broadcast evictions
	 * queued on the other pool. Both pool sizes come from AppSettings.getThreadPoll().
	 */
	static ExecutorService messageExecutor = Executors.newFixedThreadPool(AppSettings.getThreadPoll());
	static ExecutorService broadcastExecutor = Executors.newFixedThreadPool(AppSettings.getThreadPoll());

	/**
	 * Keyed by ReaderApiUtils.buildCombinedId(thingId, customerId). An entry is added only after
	 * the blocking connect succeeds, and handleDisconnect checks this map to decide whether to
	 * reconnect.
	 */
	public static HashMap<String, Mqtt5Client> clients = new HashMap<String, Mqtt5Client>();

	public static void connect(String thingId, String customerId, String password, ImpinjReader reader) {
		try {
			Mqtt5Client client = null;
			// Skips creation when the pair already has a client or no broker URL is set, and logs
			// the same message in both cases.
			if (!clients.containsKey(ReaderApiUtils.buildCombinedId(thingId,customerId)) && !ReaderApiUtils.isEmptyValue(Application.brokerUrl)) {
				// The client identifier is the lowercased thing id, a comma and the customer id,
				// so thing ABC and customer 7 give "abc,7". The listener captures the credentials
				// so handleDisconnect can reuse them.
				Mqtt5ClientBuilder mqttClientBuilder = Mqtt5Client.builder().identifier(thingId.toLowerCase() + "," + customerId)
						.serverHost(Application.brokerUrl).serverPort(Application.brokerPort)
						.addDisconnectedListener((context) -> TypeSwitch.when(context)
								.is(Mqtt5ClientDisconnectedContext.class, (disconnectedContext) -> {
									handleDisconnect(disconnectedContext,thingId,customerId,password);
								}));
				if(Application.isBrokerTls) {
					client = mqttClientBuilder.sslWithDefaultConfig().build();
				}else {
					client = mqttClientBuilder.build();
				}
				// Blocks until the broker answers, and cleanStart(false) asks it to keep the
				// session. If this throws, the catch logs the error and nothing is stored or
				// subscribed.
				client.toBlocking().connectWith().simpleAuth().username(customerId).password(password.getBytes())
						.applySimpleAuth()
						.cleanStart(false)
						.send();
				// Must come before subscribe, which fetches the client from the map by the same
				// combined id.
				clients.put(ReaderApiUtils.buildCombinedId(thingId, customerId), client);
				subscribe(thingId, customerId);
				ReaderConnector.addThingToConnectionCache(thingId, customerId, reader);
			}else {
				AppLogger.logInfo("client is already connected");
			}
		} catch (Exception ex) {
			AppLogger.logError("Error in createMqttClient ", ex);
		}
	}

	/**
	 * Schedules a reconnect only while the pair is still in the map. The reconnect reuses the
	 * captured customer id and password and waits 10 seconds.
	 */
	private static void handleDisconnect(Mqtt5ClientDisconnectedContext disconnectedContext, String thingId,
			String customerId, String password) {
		try {
			if (clients.containsKey(ReaderApiUtils.buildCombinedId(thingId,customerId))) {
				disconnectedContext.getReconnector().connectWith().simpleAuth().username(customerId)
						.password(password.getBytes()).applySimpleAuth().applyConnect().reconnect(true)
						.delay(10, TimeUnit.SECONDS);
				AppLogger.logInfo("reconnecting...");
			} else {
				AppLogger.logInfo("disconnecting...");
				disconnectedContext = null;
			}
		} catch (Exception e1) {
			AppLogger.logError("Error in disconnectCallback ", e1);
		}
	}

	// this method will be called to start topic subscription
	public static void subscribe(String thingId, String customerId) {
		try {
			clients.get(ReaderApiUtils.buildCombinedId(thingId,customerId)).toAsync().subscribeWith().topicFilter(topicPrefix + thingId + "/" + customerId)
					.callback(publish -> {
						String message = new String(publish.getPayloadAsBytes(), StandardCharsets.UTF_8);
						AppLogger.logInfo("Received message on topic " + publish.getTopic() + ": " + message);
						messageExecutor.submit(() -> {
							try {
								MessageProcessor.processMessage(message, thingId, customerId,
										true);
							} catch (Exception ex) {
								AppLogger.logError(ex);
							}
						});

					}).send();

			// Any message on the customer's broadcast topic, whatever its content, evicts this
			// thing from the cache.
			clients.get(ReaderApiUtils.buildCombinedId(thingId,customerId)).toAsync().subscribeWith().topicFilter("broadcast/" + customerId)
					.callback(publish -> {
						String message = new String(publish.getPayloadAsBytes(), StandardCharsets.UTF_8);
						AppLogger.logInfo("Received message on topic " + publish.getTopic() + ": " + message);
						broadcastExecutor.submit(() -> {
							ReaderApiUtils.removeThingFromCache(ReaderApiUtils.buildCombinedId(thingId, customerId));
						});
					}).send();

			AppLogger.logInfo("Started subscribing on " + topicPrefix + thingId + "/" + customerId);
		} catch (Exception ex) {
			AppLogger.logError("Error in subscribe ", ex);
		}
	}

	// this method will be called to send messages to broker.
	public static void publish(String thingId, String payload, String customerId) {
		try {
			// Every thing publishes to the same fixed topic, so the payload must identify the
			// thing. If no client is stored, get returns null, and the resulting exception is only
			// logged.
			clients.get(ReaderApiUtils.buildCombinedId(thingId,customerId)).toBlocking().publishWith().topic("DEVICETOCONNECTOR")
					.payload(payload.getBytes()).send();
			AppLogger.logInfo("Payload sent for :" + thingId +"/"+customerId);
			AppLogger.logInfo("Payload :" + payload);
		} catch (Exception e) {
			AppLogger.logError("Error in publish ", e);
		}
	}

	public static void disconnect(String thingIdCustomerId, Mqtt5Client client) {
		try {
			AppLogger.logInfo("disconnecting..");
			if (client != null) {
				client.toBlocking().disconnect();
				client = null;
			}
			AppLogger.logInfo("disconnectted..");
		} catch (Exception e) {
			AppLogger.logError("Error in disconnect ", e);
		}

	}



	public static void notifyThingsOffline(String customerId,List<String> thingInfo) {
		try {
			// Does nothing for an empty customer id or an empty list. A null list throws, and the
			// catch only logs it.
			if(!ReaderApiUtils.isEmptyValue(customerId) && thingInfo.size() >0) {
				for(String key : thingInfo) {
					JSONObject payload = new JSONObject();
					payload.put("subTopic", "disconnected");
					String thingId = ReaderApiUtils.extractThingId(key);
					payload.put("data", new JSONObject() {{
					put("customerId", customerId);
					put("thingId", thingId);
					}});
					AppLogger.logInfo("Publishing message on subTopic disconnected payload "+payload.toString()+" to mark thing offline for thingId: "+thingId+" for customer: "+customerId);
					publish(thingId, payload.toString(), customerId);
					// publish catches its own errors, so the thing is removed from the cache even
					// when sending failed.
					ReaderApiUtils.removeThingFromCache(key);
				}
			}
		}catch (Exception e) {
			AppLogger.logError("Error in sendThingOfflineMessage ", e);
		}
	}

}
