package hydraulic.config

import hydraulic.kotlin.utils.TypeHolder

// Captures the type of a required value read from the config
class ConfigReadersReqProvideDelegateInlinedReadClosure1x1<T> : TypeHolder<T>()
