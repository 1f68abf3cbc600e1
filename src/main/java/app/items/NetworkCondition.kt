/*
 * Network states a profile can ask for, from offline to full speed.
 */
package app.items

enum class NetworkCondition { OFFLINE, SLOW_3G, EDGE_2G, FULL_SPEED }
