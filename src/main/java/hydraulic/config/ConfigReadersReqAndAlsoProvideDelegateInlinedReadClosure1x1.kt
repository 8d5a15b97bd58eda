package hydraulic.config

import hydraulic.kotlin.utils.TypeHolder

// Captures the type of a required, validated value read from the config
class ConfigReadersReqAndAlsoProvideDelegateInlinedReadClosure1x1<T> : TypeHolder<T>()
