// Stand-in for the module runtime's queues that a function can run on.
package expo.modules.kotlin.functions

enum class Queues { MAIN }
