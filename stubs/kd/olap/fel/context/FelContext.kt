// Stand-in for the maker's Fel fork (kd.olap.fel): hands the work to the served org.eweb4j:fel:0.8.
package kd.olap.fel.context

typealias FelContext = com.greenpineyu.fel.context.FelContext
